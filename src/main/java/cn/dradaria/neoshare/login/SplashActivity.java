/*
 * Shows a full-screen start screen, fades and zooms it in, then hands off to WelcomeActivity.
 * onCreate starts a background thread that, when StartupHelper reports a splash image, decodes it
 * from the app's files directory into splashBitmap at a size reduced to fit the screen, and posts
 * a delayed message to the handler. The first message runs the animation; its listener puts the
 * decoded bitmap, or the packaged start background if none is ready, behind the view as the
 * animation begins. The animation's end schedules the second message, which opens the welcome
 * screen and finishes this one. onDestroy drops pending messages and recycles the bitmap.
 */
package cn.dradaria.neoshare.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;

import java.io.File;

/**
 * 启动画面，动画结束后进入欢迎画面
 */
@TargetApi(16)
public class SplashActivity extends Activity {

    /** Log用的tag */
    private final String tag = SplashActivity.class.getSimpleName();

    /** 开始启动动画的消息 */
    private final int MSG_START_ANIMATION = 1;
    /** 进入欢迎画面的消息 */
    private final int MSG_GO_WELCOME = 2;

    /**
     * Root layout that is animated and receives the splash background; used by the handler and by
     * onDestroy.
     */
    View splashView;
    /**
     * Written by the decoding thread and read on the main thread when the animation starts; stays
     * null when there is no splash image or decoding has not finished by then.
     */
    Bitmap splashBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug(tag, "SplashActivity onCreate start");
        super.onCreate(savedInstanceState);
        // Hides the status bar so the splash covers the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.appstart);

        splashView = (LinearLayout) findViewById(R.id.splash);

        // 存在splash图片时，在后台线程中按屏幕尺寸解码
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (StartupHelper.hasSplashImage()) {
                    // The image is read from splash.jpg directly under the app's private files
                    // directory.
                    String imgName = getFilesDir().getAbsoluteFile()
                            + File.separator + "splash.jpg";
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // 先只读取图片尺寸
                    opts.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth
                    // and outHeight, so this reads the size without allocating pixels.
                    splashBitmap = BitmapFactory.decodeFile(imgName, opts);

                    int bitmapWidth = opts.outWidth;
                    int bitmapHeight = opts.outHeight;

                    DisplayMetrics dm = getResources().getDisplayMetrics();

                    // inSampleSize is the whole-number shrink factor for the real decode; only the
                    // longer side is compared, against the screen's matching dimension.
                    opts.inSampleSize = 1;
                    if (bitmapWidth > bitmapHeight) {
                        // 横图
                        if (bitmapWidth > dm.widthPixels) {
                            // Integer division rounds down: a 2500 px wide landscape image on a
                            // 1080 px wide screen gives 2500 / 1080 = 2, decoding at 1250 px wide.
                            opts.inSampleSize = bitmapWidth / dm.widthPixels;
                        }
                    } else {
                        // 竖图
                        if (bitmapHeight > dm.heightPixels) {
                            opts.inSampleSize = bitmapHeight / dm.heightPixels;
                        }
                    }

                    // Turned off again so the next call decodes real pixels with the chosen sample
                    // size.
                    opts.inJustDecodeBounds = false;

                    splashBitmap = BitmapFactory.decodeFile(imgName, opts);
                }
                // Reached whether or not an image existed.
                StartupHelper.onSplashDecoded();
            }
        }).start();

        // The animation starts 1000 ms after onCreate, which is also all the time the decode
        // thread gets before the background is chosen.
        handler.sendEmptyMessageDelayed(MSG_START_ANIMATION, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashView.clearAnimation();
        // Passing null removes every pending message, so a delayed MSG_START_ANIMATION or
        // MSG_GO_WELCOME cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);

        // The isRecycled check keeps the bitmap from being recycled twice.
        if (splashBitmap != null && !splashBitmap.isRecycled()) {
            splashBitmap.recycle();
        }
    }

    /**
     * Created with the activity on the main thread, so both messages and their view work run on
     * the UI thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_ANIMATION:
                // 开始动画
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                // Fades from transparent to opaque over 1250 ms.
                alphaAnimation.setDuration(1250);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setInterpolator(new AccelerateInterpolator());

                // Grows the view to 108% in both directions around its own centre over 2000 ms.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.08f,
                        1.0f, 1.08f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(2000);
                scaleAnimation.setFillAfter(true);

                // Fill-after on the children and the set keeps the view opaque and at 108% after
                // the set ends instead of snapping back.
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setFillAfter(true);

                splashView.startAnimation(animationSet);

                // Attached after startAnimation in the same message; the animation only begins on
                // the next drawn frame, so onAnimationStart still fires.
                animationSet.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // The background is chosen when the fade begins; a decode not finished by
                        // then means the packaged start_background is used.
                        if (splashBitmap != null) {
                            BitmapDrawable bd = new BitmapDrawable(
                                    getResources(), splashBitmap);
                            // setBackground exists only from API 16, so older devices take the
                            // setBackgroundDrawable path.
                            if (Build.VERSION.SDK_INT < 16) {
                                splashView.setBackgroundDrawable(bd);
                            } else {
                                splashView.setBackground(bd);
                            }
                        } else {
                            splashView
                                    .setBackgroundResource(R.drawable.start_background);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    // Fires after the longer 2000 ms scale, so the welcome screen opens about 1000
                    // + 2000 + 500 = 3500 ms after onCreate.
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // 动画结束后，延时进入欢迎画面
                        handler.sendEmptyMessageDelayed(MSG_GO_WELCOME, 500);
                    }
                });
                break;
            case MSG_GO_WELCOME:
                Intent intent = new Intent(SplashActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
                // Finishing takes the splash off the back stack, so Back from the welcome screen
                // does not return here.
                finish();
                // Called right after startActivity and finish so the splash fade pair replaces the
                // default transition.
                overridePendingTransition(R.anim.splash_fade_in,
                        R.anim.splash_fade_out);
                break;
            default:
                break;
            }
        }
    };

}
