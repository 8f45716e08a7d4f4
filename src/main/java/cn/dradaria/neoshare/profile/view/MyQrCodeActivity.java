/*
 * Shows the user's QR code, which encodes their home link and carries their avatar in the middle,
 * together with nickname and signature. Values come from the intent extras; if nickname, signature
 * or home link is still missing, the whole profile is fetched from SocialRepository and overwrites
 * them. Once the avatar has loaded, or failed to load, the QR bitmap is built in the image
 * loader's callback. The QR container can be rendered to a PNG in a cache path and announced to
 * the media scanner. The scan button asks for camera permission first.
 */
package cn.dradaria.neoshare.profile.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * for my qrcode
 */
@Instrumented
public class MyQrCodeActivity extends AbstractActivity {
    /**
     * Log tag, also joined with "qrdevtag" in the save logs.
     */
    private static final String TAG = MyQrCodeActivity.class.getSimpleName();
    private ImageView qrCodeView;
    private TextView nicknameView;
    private TextView signView;
    private LinearLayout openScanLayout, saveToAlbumLayout;
    private RelativeLayout saveQrCodeLayout;
    private String nickname;
    private String headIconUrl;
    /**
     * The signature starts as an empty string, so a launch without a "sign" extra does not force a
     * fetch. Nickname and homeLink start null, so they do force one unless supplied.
     */
    private String sign = "";
    private String homeLink;
    private TextView contentTitleView;
    private CancelableRegistry requestQueue;
    private CancelableRequest requestTask;
    private boolean destroyed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        // Setup order: the back view, the layout, then view lookup, then the data load.
        // loadIntentData may call refreshProfileView at once, which needs the views already found.
        super.onCreate(savedInstanceState, true);
        showBackView();
        setContentView(R.layout.activity_myarcode);
        initViews();
        loadIntentData(getIntent());
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch that reaches this instance merges its new extras over the current values
        // instead of starting fresh.
        super.onNewIntent(intent);
        loadIntentData(intent);
    }

    private void initViews() {
        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        signView = (TextView) findViewById(R.id.tv_sign);
        openScanLayout = (LinearLayout) findViewById(R.id.ll_open_scan);
        saveToAlbumLayout = (LinearLayout) findViewById(R.id.ll_save_to_album);
        saveQrCodeLayout = (RelativeLayout) findViewById(R.id.rl_save_qrcode);
        contentTitleView = (TextView) findViewById(R.id.content_title);
        contentTitleView.setText(R.string.my_qrcode_title);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = saveQrCodeLayout.getLayoutParams();
        // The container being saved is sized to 60% of the screen height: a 1920 px tall display
        // gives (int)(1920 * 0.6) = 1152 px.
        params.height = (int) (dm.heightPixels * 0.6);
        saveQrCodeLayout.setLayoutParams(params);
        openScanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, MyQrCodeActivity.class);
                openScannerWithPermission();
            }
        });
        saveToAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, MyQrCodeActivity.class);
                // Null or empty means the render or write failed; otherwise the path is shown in a
                // success toast and sent to the media scanner.
                String path = saveQrCodeImage();
                NeoLog.info("qrdevtag", "qr path: " + path);
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showToast(R.string.save_error);
                } else {
                    ToastUtil.showToast(R.string.save_album_successed);
                    File file = new File(path);
                    // 通知图库更新
                    Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                    sendBroadcast(scannerIntent);
                }
            }
        });

    }

    /**
     * Opens the capture screen at once if the camera is already granted; otherwise it asks with
     * request code 1, and the answer arrives in onRequestPermissionsResult.
     */
    private void openScannerWithPermission() {
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (res == PackageManager.PERMISSION_GRANTED) {
            openCaptureActivity();
        } else {
            // 动态申请
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the camera request made in openScannerWithPermission; other codes are
        // ignored.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, does nothing. A
                // single denial shows the no-permission toast with the camera name formatted in,
                // and returns.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.camera)));
                            return;
                        }
                    }
                    // 申请的权限全部允许
                    openCaptureActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据路径返回图片路径
     */
    private String resolveCachePath(String path) {
        // Null input stays null. A path that already exists is returned unchanged; any other path
        // is passed through CommonUtils.getTempPathFor with the "single" category.
        if (path == null) {
            path = null;
        } else {
            if (new File(path).exists()) {

            } else {
                path = CommonUtils.getTempPathFor("single", path);
            }
        }
        return path;

    }

    /**
     * save QrCode to harddisk
     */
    private String saveQrCodeImage() {
        // The file name is homeLink, then the current milliseconds, then ".png". A file found
        // already at the resolved path is returned without rendering again.
        String imagePath = resolveCachePath(homeLink + System.currentTimeMillis() + ".png");
        NeoLog.info(TAG + "qrdevtag", "saveMyQrcodePhoto path:" + imagePath);
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        File file = new File(imagePath);
        if (file.exists()) {
            return imagePath;
        }
        // Destroying the old cache before rebuilding it makes the bitmap show the container's
        // current content, not an earlier capture.
        saveQrCodeLayout.destroyDrawingCache();
        saveQrCodeLayout.setDrawingCacheEnabled(true);
        saveQrCodeLayout.buildDrawingCache();
        Bitmap bmp = saveQrCodeLayout.getDrawingCache();
        NeoLog.info(TAG + "qrdevtag", "saveMyQrcodePhoto bmp:" + bmp);
        if (bmp != null) {
            FileOutputStream fos = null;
            try {
                // The cache bitmap is copied before it is written. PNG is lossless, so the quality
                // value of 100 has no effect.
                Bitmap b = Bitmap.createBitmap(bmp);
                fos = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return imagePath;
            } catch (Exception e) {
                // Any exception from the copy or the write is logged, and control falls through to
                // return null.
                NeoLog.info(TAG + "qrdevtag", "saveMyQrcodePhoto e:" + e.getMessage());
            } finally {
                // The stream is closed in finally, so it runs on both the success return and the
                // exception path.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        saveQrCodeLayout.setDrawingCacheEnabled(false);

        return null;
    }

    private void loadIntentData(Intent intent) {
        // Merge rules: empty nickName or homeLink extras keep the earlier value, and a null sign
        // keeps the earlier signature. headIcon always replaces the avatar URL, even with null. A
        // fetch is needed if nickname or sign is null or homeLink is empty. Example: a first
        // launch carrying only nickName leaves homeLink null, so the profile is fetched.
        String nickName = intent.getStringExtra("nickName");
        String avatarUrl = intent.getStringExtra("headIcon");
        String signature = intent.getStringExtra("sign");
        String homeLinkStr = intent.getStringExtra("homeLink");
        nickname = MentionJsonUtils.isEmpty(nickName) ? nickname : nickName;
        headIconUrl = avatarUrl;
        sign = signature == null ? sign : signature;
        homeLink = MentionJsonUtils.isEmpty(homeLinkStr) ? homeLink : homeLinkStr;
        boolean needRequest = nickname == null || sign == null || MentionJsonUtils.isEmpty(homeLink);
        if (needRequest) {
            // A new registry is made for each fetch and replaces any earlier one; the request is
            // registered so onDestroy can cancel it.
            requestQueue = new CancelableRegistry();
            // The fetch uses the last stored user id, not an id from the intent.
            requestTask = new SocialRepository().fetchUser(AccountPrefs.getLastUserId(this), new DataCallback<ApiResponse<User>>() {
                @Override
                public void onSuccess(ApiResponse<User> result) {
                    handleUserResponse(result);
                }

                @Override
                public void onFailure(Exception e) {
                    // Without profile data there is nothing to encode, so a transport failure
                    // closes the screen.
                    finish();
                }

                public void handleUserResponse(ApiResponse<User> result) {
                    NeoLog.info(TAG, "getUserInfo onComplete");
                    if (result != null) {
                        // Only code 1 counts as success, and then all four fields are overwritten
                        // from the returned user. A null result or any other code closes the
                        // screen.
                        if (result.getCode() == 1) {
                            User user = result.getData();
                            homeLink = user.getHomeLink();
                            nickname = user.getDisplayName();
                            sign = user.getSign();
                            headIconUrl = user.getAvatarUrl();
                            refreshProfileView();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            });
            requestQueue.register(requestTask);
        } else {
            refreshProfileView();
        }
    }
    @Override
    protected void onDestroy() {
        // Cancels every request registered in the current registry. With no fetch started, the
        // registry is null and nothing is cancelled.
        destroyed = true;
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll();
        }
    }

    private void refreshProfileView() {
        // The avatar is loaded into qrCodeView only as a source; the load callback replaces it
        // with the QR bitmap. A null avatar URL becomes "" before loading.
        nicknameView.setText(nickname);
        signView.setText(sign);
        if (headIconUrl == null) {
            headIconUrl = "";
        }
        ImageLoader.INSTANCE.displayImage(this, qrCodeView, headIconUrl, ImageOptions.avatarOptions(), new LoadCallback<Bitmap>() {

            @Override
            public void onStart2() {

            }

            @Override
            public void onResourceReady(Bitmap resource) {
                // Encodes homeLink as a 220 dp square with the loaded avatar as the centre image;
                // at density 3.0 that is 660 x 660 px.
                Bitmap bitmap = com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(homeLink,
                        dpToPx(220), dpToPx(220), resource);
                qrCodeView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(Exception e) {
                // On avatar failure, the bundled default avatar is decoded through the
                // instrumented BitmapFactory and embedded instead, so a QR code is still shown.
                Bitmap bitmap = com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(homeLink,
                        dpToPx(220), dpToPx(220), BitmapFactoryInstrumentation.decodeResource(getResources(),
                        R.drawable.icon_default_avator));
                qrCodeView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Converts dp to pixels for the current display and truncates toward zero: 220 dp at density
     * 2.625 is 577.5, which becomes 577.
     */
    public int dpToPx(float dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void finish() {
        super.finish();
        // Lifecycle overrides report to the tracing agent. Finish and stop report after super;
        // pause reports before super.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resume is bracketed: the agent marks the start before super.onResume and the end after
        // it.
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
