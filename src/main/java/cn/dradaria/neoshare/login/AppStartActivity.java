/*
 * Runs the launch screen: a fresh install sees a four-page guide pager, and later launches see a
 * timed splash image or a third-party splash ad before FragmentTabsActivity opens. Splash content
 * comes from SplashRequest, or from SplashCache when the request fails, and a 2000 ms MSG_TIMEOUT
 * on mHandler moves on if nothing appears in time. The wizard's end, the timeout, a skipped splash
 * and a disabled welcome page all go through checkRootAndNavigate: a background root check, then
 * gotoMainActivity, which clears the first-launch flag and asks for phone-state and storage
 * permissions before proceedToMain. mSplashFinished marks that the activity is leaving, and
 * mHandler, showSplashAd, enterMainAfterSplash and startMainMenuActivity check it before acting;
 * mSplashHandled tells the timeout that a splash already took over.
 */
package cn.dradaria.neoshare.login;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.view.YaChangMallActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.model.AdInfo;
import cn.dradaria.neoshare.login.model.SplashInfo;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.splash.SplashRequest;
import cn.dradaria.neoshare.network.diagnostic.CertificateChecker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.WelcomePageSwitch;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GuideIndicatorView;
import cn.dradaria.neoshare.view.SplashRoundProgressBar;
import cn.dradaria.neoshare.view.jakewharton.salvage.RecyclingPagerAdapter;
import cn.dradaria.neoshare.web.H5WebActivity;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.sdk.inf.AdInfFactory;
import com.zendalia.ssp.sdk.inf.AdManager;
import com.zendalia.ssp.sdk.inf.SplashAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Application entrance
 */
@Instrumented
public class AppStartActivity extends Activity
        implements ViewPager.OnPageChangeListener {

    private final String TAG = AppStartActivity.class.getSimpleName();

    /**
     * Message define
     */
    private static final int MSG_TIMEOUT = 0x07;
    /**
     * Both codes are handled only by mHandler; their numeric values just need to differ from each
     * other.
     */
    private static final int END_BOOT_WIZARD = 0x06;

    /**
     * Use to display wizard images
     */
    private ViewPager mGuideViewPager;

    /**
     * Use to display current wizard image
     */
    private GuideIndicatorView mPageIndicator;

    /**
     * Whether need check permission in onStart
     */
    public boolean mPendingPermissionCheck = false;

    /**
     * Whether splash displayed finished
     */
    private boolean mSplashFinished = false;

    /**
     * Whether splash handled
     */
    private boolean mSplashHandled = false;

    /**
     * Splash data
     */
    private SplashInfo mSplashData;

    /**
     * Display splash
     */
    private FrameLayout mSplashContainer;

    /**
     * Use to get AD data
     */
    private SplashAd mSplashAd;

    /**
     * Use to refer to this activity
     */
    private Context mContext;

    /**
     * Use to countdown
     */
    private ObjectAnimator mProgressAnimator;
    /**
     * Found only on the splash path; startSplashProgress makes it visible, gives it a click
     * listener and drives it with mProgressAnimator.
     */
    private SplashRoundProgressBar mRoundProgressBar;

    /**
     * Boot wizards image list
     */
    private static final int[] GUIDE_IMAGES = new int[]{
            R.drawable.guide_index1,
            R.drawable.guide_index2,
            R.drawable.guide_index3,
            R.drawable.guide_index4
    };

    /**
     * Created lazily in registerHomeKeyReceiver and set back to null by unregisterHomeKeyReceiver.
     */
    private BroadcastReceiver mHomeKeyReceiver = null;

    /**
     * Order matters here: the window flags and FEATURE_NO_TITLE are set before showBootWizard or
     * showSplash call setContentView, because a window feature can no longer be requested once
     * content is set. The first-launch flag boot_wizard_key_2 defaults to true, so a fresh install
     * sees the wizard until gotoMainActivity stores false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        //Set fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Set light status bar
        setLightStatusBar(true);
        //Applay window flag
        applyWindowFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The monitoring agent is started only when BuildConfig.debugFlag is false.
        if(!BuildConfig.debugFlag){
            Welvilio.withApplicationToken("YOUR_WELVILIO_APP_TOKEN")
                    .withAsyncStart(true)
                    .withJsBridgeEnable(true)
                    .start(this);
        }

        // Kept as a field so the anonymous runnables and callbacks below can pass this activity as
        // their context.
        mContext = this;
        // The Welvilio trace must be closed on this early return as well, otherwise the start trace
        // opened above would stay open.
        if(isFinishing()){
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }

        //Display different page according to running times
        if(SecurePrefs.getBooleanIn(mContext, "cn.dradaria.neoshare", "boot_wizard_key_2", true)){
           showBootWizard();
        }else{
           showSplash();
        }

        // Posting through the decor view defers the init work past onCreate, and re-posting onto
        // mHandler puts mInitRunnable where onDestroy's removeCallbacksAndMessages can drop it if
        // it has not run yet.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if(mHandler != null) {
                    mHandler.post(mInitRunnable);
                }
            }
        });

        CertificateChecker.checkCertificate(false);
        //监听home键
        registerHomeKeyReceiver();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Acts only on API levels above KITKAT and only when AccountPrefs.isNubiaV3Rom() returns true;
     * otherwise nothing changes. For FLAG_TRANSLUCENT_STATUS above N_MR1 it sets light-status-bar,
     * layout-fullscreen and layout-stable system UI flags instead of the window flag; onCreate
     * passes FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which takes the addFlags branch.
     */
    protected void applyWindowFlag(int flags){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            if(AccountPrefs.isNubiaV3Rom()){
                if((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS == flags) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)){
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }else{
                    getWindow().addFlags(flags);
                }
            }
        }
    }

    /**
     * Toggles only the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR bit (0x2000) in the decor view's current
     * visibility and keeps all other bits: with vis 0x0400 and lightColor true the result is
     * 0x2400, with lightColor false it stays 0x0400. Below N_MR1 nothing changes.
     */
    public void setLightStatusBar(boolean lightColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (lightColor) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    //Use to init

    private Runnable mInitRunnable = new Runnable() {
        // Runs once per launch through mHandler. When CommonUtils reports no network the activity
        // finishes; enabling the push receiver and starting registration below happen in either
        // case.
        @Override
        public void run() {
            if(!CommonUtils.isNetworkConnected(mContext)){
                finish();
            }
            //register push-sdk
            CommonUtils.setPushReceiverEnabled(true);
            //Activate NeoPushService
            registerPush();
        }
    };

    /**
     * Created during field initialisation on the main thread, so it uses the main looper and both
     * messages run there. END_BOOT_WIZARD comes from the last guide page's Enter button and needs
     * only mSplashFinished to be false; MSG_TIMEOUT additionally yields when mSplashHandled shows
     * that a splash appeared or skipSplash already navigated.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case END_BOOT_WIZARD:
                    NeoLog.info(TAG, "END_BOOT_WIZARD");
                    if (!mSplashFinished) {
                        checkRootAndNavigate();
                    }
                    break;

                case MSG_TIMEOUT:
                    NeoLog.info(TAG, "MSG_TIMEOUT");
                    if (!mSplashFinished && !mSplashHandled) {
                        checkRootAndNavigate();
                    }
                    break;
            }
        }

    };

    /**
     * Activate push-sdk service
     */
    private void registerPushSdk() {

        // Activation runs on its own thread so the init runnable does not block the main thread;
        // BuildConfig.isTestBuild() picks which credential pair is sent, and the channel list
        // passed is empty.
        new Thread(new Runnable() {

            @Override
            public void run() {

                ArrayList<String> channelId = new ArrayList<String>();

                if (BuildConfig.isTestBuild()) {
                    PushCommands.activate(XApplication.getContext(), "YOUR_DEV_PUSH_APP_ID", "YOUR_DEV_PUSH_APP_SECRET", channelId, "neoShare");
                } else {
                    PushCommands.activate(XApplication.getContext(), "YOUR_RELEASE_PUSH_APP_ID", "YOUR_RELEASE_PUSH_APP_SECRET", channelId, "neoShare");
                }
            }
        }).start();
    }

    /**
     * Sole entry point used by mInitRunnable; it only forwards to registerPushSdk.
     */
    private void registerPush() {
        registerPushSdk();
    }

    /**
     * OnStart
     */
    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        NeoLog.info(TAG, "onStart:" + mPendingPermissionCheck);
        // mPendingPermissionCheck starts false; while it is true, each return to this activity
        // re-checks both permissions, showing the rationale again if either is missing, or calling
        // proceedToMain, which clears the flag and opens the main screen.
        if (mPendingPermissionCheck) {
            //Display welcome page if there are no permission
            if (!hasRequiredPermissions()) {
                checkPermissionsOnStart();
            } else {
                proceedToMain();
            }
        }
        ActivityInfo.endStartTrace(getClass().getName());
    }

    /**
     * OnBackPressed
     */
    @Override
    public void onBackPressed() {
        // Setting the flag first makes a later timeout, countdown end or navigation call log and
        // return instead of opening the main screen; the ad's target intent, set in showSplashAd,
        // is cleared as well. The home key receiver also ends up here.
        mSplashFinished = true;
        if(mSplashAd != null)
            mSplashAd.setIntent(null);
        super.onBackPressed();
    }

    /**
     * OnDestroy
     */
    @Override
    protected void onDestroy() {
        NeoLog.info(TAG, "onDestroy");
        // Set before the animator is cancelled below: cancelling an ObjectAnimator also invokes
        // onAnimationEnd, and with the flag already true enterMainAfterSplash only logs instead of
        // starting FragmentTabsActivity from a destroyed activity.
        mSplashFinished = true;
        super.onDestroy();

        if(mHandler != null) {
            // Drops a pending MSG_TIMEOUT or END_BOOT_WIZARD and an mInitRunnable that has not run
            // yet.
            mHandler.removeCallbacksAndMessages(null);
        }
        
        cancelProgressAnimation();
        // Pairs with registerHomeKeyReceiver in onCreate.
        unregisterHomeKeyReceiver();
    }

    /**
     * When running first time, show boot wizard;
     */
    private void showBootWizard() {
        NeoLog.info(TAG, "AppStartActivity enterBootWizard");
        // The wizard path sends no MSG_TIMEOUT and requests no splash, so leaving it depends on
        // the Enter button of the last page.
        setContentView(R.layout.boot_wizard);

        mGuideViewPager = (ViewPager) findViewById(R.id.bw_viewpager);

        //Set indicator image
        mPageIndicator = (GuideIndicatorView) findViewById(R.id.pageindicator);
        // The dot count comes from GUIDE_IMAGES, the same array the adapter counts and whose last
        // index shows the Enter button, so changing the drawables keeps all three in step.
        GuideIndicatorView.Builder builder = new GuideIndicatorView.Builder()
                .setCount(GUIDE_IMAGES.length)
                .setInitialPage(0)
                .setNormalDrawable(R.drawable.guide_page_normal)
                .setSelectedDrawable(R.drawable.guide_page_selected);

        mPageIndicator.setup(builder);

        //Set PageAdapter and import wizard images
        mGuideViewPager.setAdapter(new GuidePagerAdapter());
        // The activity itself listens so onPageSelected can move the indicator.
        mGuideViewPager.addOnPageChangeListener(this);
    }

    /**
     * Display splash page
     */
    private void showSplash() {
        // When WelcomePageSwitch disables the welcome page, no layout is set and no timeout is
        // armed; navigation goes straight to the root check.
        if (WelcomePageSwitch.isWelcomePageDisabled(mContext)) {
            checkRootAndNavigate();
        } else {
            setContentView(R.layout.appstart);
            mSplashContainer = (FrameLayout) findViewById(R.id.splash_content);
            mRoundProgressBar = (SplashRoundProgressBar) findViewById(R.id.round_progress);
            // The container and progress bar must be found before this call, because its callbacks
            // add the ad or image view to mSplashContainer and start mRoundProgressBar.
            requestSplashConfig();
        }
    }

    //Use to download splash

    private void requestSplashConfig() {
        //Cancel splash when download timeout
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 2000);

        // The 2000 ms timeout is armed before the request, so a slow or lost response still lets
        // MSG_TIMEOUT move on unless a splash was handled first. On failure the last cached
        // SplashInfo is used; when none is cached it is null and chooseSplash skips.
        new SplashRequest(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleSplashInfo((SplashInfo) result);
            }

            @Override
            public void onFail(NetworkException e) {
                mSplashData = SplashCache.loadSplash();
                chooseSplash(mSplashData);
            }

            // Caching before choosing means a later launch whose request fails still has this
            // SplashInfo to show.
            public void handleSplashInfo(SplashInfo splashInfo) {
                mSplashData = splashInfo;
                SplashCache.saveSplash(mSplashData);
                chooseSplash(mSplashData);
            }

        }).execute();
    }

    /**
     * Priority order: the first ad if the list is non-empty, its first entry non-null and
     * hasAdCode() true; otherwise the image splash, whose dates and URL are checked next. Example:
     * an empty ad list with a valid image URL takes the image path, while a null SplashInfo skips
     * straight to the root check.
     */
    private void chooseSplash(SplashInfo splashInfo){
        if (splashInfo != null) {
            NeoLog.info(TAG, "chooseSplash:" + splashInfo);
            //if AD is valid. priority: zendalia AD > splash image
            if (splashInfo.getAds() != null
                    && splashInfo.getAds().size() > 0
                    && splashInfo.getAds().get(0) != null
                    && splashInfo.getAds().get(0).hasAdCode()) {
                showSplashAd(splashInfo.getAds().get(0));
            } else {
                showSplashIfInDateRange(splashInfo);
            }
        } else {
            skipSplash();
        }
    }

    /**
     * Used whenever nothing will be shown: removing MSG_TIMEOUT and setting mSplashHandled keep
     * the timeout from starting a second root check after this one.
     */
    private void skipSplash(){
        mHandler.removeMessages(MSG_TIMEOUT);
        mSplashHandled = true;
        checkRootAndNavigate();
    }

    /**
     * Display AD
     */
    private void showSplashAd(AdInfo index){
        //Abandon display AD if splash finished
        if(mSplashFinished){
            NeoLog.error(TAG, "Abandon display AD !!!");
            return;
        }
        // An empty ad code falls back to skipSplash. Otherwise the exposure is tracked, and the ad
        // is given the FragmentTabsActivity intent as its target, with 3000 ms for both its auto
        // close and its display time.
        if (!TextUtils.isEmpty(index.getAdCode())) {
            //Tracking AD
            ReYunTracker.trackSplashAdExposure(getApplicationContext(), index.getAdCode());

            //Start zendalia AD service
            try {
                //1.Get zendalia AD instance
                AdInfFactory instance = AdInfFactory.getInstance();
                AdManager adManager = instance.getAdManager();

                // An exception anywhere in this block is only logged; with mSplashHandled still
                // false, a pending MSG_TIMEOUT then moves on after the 2000 ms.
                mSplashAd = instance.createSplashAd(this, getClass(), index.getAdCode());

                //2.Setting AD param
                //Display countdown time
                mSplashAd.showCountDown(true);

                //Setting target next activity
                mSplashAd.setIntent(
                        getSplashEndIntent());
                // Setting auto close time
                mSplashAd.setAutoCloseTime(3000);
                // Setting AD display time
                mSplashAd.setShowAdTime(3000);
                // Get AD view and add it into mSplashContainer
                View adView = mSplashAd.getAdView();
                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The ad view is sized to fill the splash container.
                mSplashContainer.addView(adView);
                // Show AD
                adManager.showSplashAd(this,
                        mSplashAd, new com.zendalia.ssp.sdk.listener.AdEventListener() {

                            // Showing the ad counts as a handled splash, exactly like a shown
                            // image: the timeout is removed and the ad takes over the exit.
                            @Override
                            public void onAdShow() {
                                NeoLog.info(TAG, "onDisplayAd");
                                onSplashDownloaded();
                            }

                            // Routes through onSplashClicked, which for splash data with an ad
                            // only tracks the ad code and sets mSplashFinished.
                            @Override
                            public void onAdClose(int i) {
                                NeoLog.info(TAG, "onClickAd");
                                onSplashClicked();
                            }

                            @Override
                            public void onAdError(int i) {
                                NeoLog.info(TAG, "onCloseAd: i");
                            }

                            @Override
                            public void onAdReady() {
                                NeoLog.info(TAG, "onAdReady");
                            }

                            // A failed ad skips to the root check; onAdError and onAdReady above
                            // only log.
                            @Override
                            public void onAdFailed(String s, int i) {
                                NeoLog.info(TAG, "onAdError:" + s);
                                skipSplash();
                            }
                        });

            } catch (Exception e) {
                NeoLog.info(TAG, e.getMessage());
            }
        }else{
            skipSplash();
        }
    }

    /**
     * Display splash
     */
    private void showSplashIfInDateRange(SplashInfo splashInfo) {
        //Cancel splash if no data provided
        if (TextUtils.isEmpty(splashInfo.getBeginTime()) || TextUtils.isEmpty(splashInfo.getEndTime()) || TextUtils.isEmpty(splashInfo.getUrl())) {
            skipSplash();
            return;
        }

        //Tracking image splash
        ReYunTracker.trackSplashExposure(this, String.valueOf(splashInfo.getType()), splashInfo.getUrl());

        // The range is inclusive at both ends: with begin 10:00 and end 12:00, a launch at exactly
        // 10:00 or 12:00 shows the splash, one at 12:01 skips it.
        Date now = new Date();
        Date dateBegin = DateUtils2.parseDate(splashInfo.getBeginTime());
        Date dateEnd = DateUtils2.parseDate(splashInfo.getEndTime());

        boolean isInRange = now.compareTo(dateBegin) >= 0 &&
                now.compareTo(dateEnd) <= 0;

        if (!isInRange) {
            skipSplash();
            return ;
        }

        // The cache path is derived from the URL, so an image already downloaded for this URL
        // shows at once; otherwise it is fetched first while MSG_TIMEOUT stays armed.
        File splashImg = new File(SplashCache.getSplashImagePath(splashInfo.getUrl()));//Check if splash exits.

        if (splashImg.exists()) {
            showSplashImage(splashImg);
        } else {
            downloadSplash(splashInfo.getUrl());//Download splash
        }
    }

    /**
     * Called once a splash actually appears, image or ad: after this only the countdown, a tap or
     * the ad ends the splash, not the timeout.
     */
    private void onSplashDownloaded() {
        NeoLog.info(TAG, "splashDownloadSuccess");
        mSplashHandled = true;
        mHandler.removeMessages(MSG_TIMEOUT);
    }

    private void showSplashImage(File imgFile) {
        // Must run first so the 2000 ms timeout cannot navigate away while the image is being
        // loaded into the view.
        onSplashDownloaded();
        String picPath = imgFile.getPath();
        NeoLog.debug(TAG, "showSplashImg# path=" + picPath);
        //picture loaded, start import.
        final ImageView imageView = new ImageView(this.getApplicationContext());

        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mSplashContainer.addView(imageView);
        //Display splash image
        if (picPath.toLowerCase().endsWith(".gif")) {
            // The .gif test runs on the lower-cased path, so a file ending in .GIF also animates;
            // any other extension is shown as a still image.
            ImageLoader.INSTANCE.displayGif(this, imageView, picPath, ImageOptions.fadeOptions(null), null);
        } else {
            ImageLoader.INSTANCE.displayImage(this, imageView, picPath, ImageOptions.fadeOptions(null), null);
        }

        //The progressBar display
        startSplashProgress();
        // A tap anywhere on the container runs the splash's click action, while the progress bar's
        // own listener goes straight to the main screen.
        mSplashContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                onSplashClicked();
            }
        });
    }

    /**
     * SplashCache.setDownloading brackets the transfer on success and failure alike, the cache
     * directory is emptied before writing so only the newest image is kept, and the size is stored
     * only when a Content-Length is known, since getContentLength returns -1 otherwise.
     */
    private void downloadSplash(final String urlString) {
        NeoLog.debug(TAG, "downloadSplash:  urlString=" + urlString);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                BufferedOutputStream bos = null;
                HttpURLConnection connection = null;
                SplashCache.setDownloading(true);
                try {
                    URL url = new URL(urlString);
                    File targetFile = new File(SplashCache.getSplashImagePath(urlString));

                    NeoLog.debug(TAG, "downloadSplash:  file=" + targetFile);
                    FileUtil.clearDirectory(targetFile.getParentFile());

                    connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());

                    int size = connection.getContentLength();

                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                    bos = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);

                    int i;
                    while ((i = in.read()) != -1) {
                        bos.write(i);
                    }

                    if (size != -1) {
                        SplashCache.saveImageSize(size);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    SplashCache.setDownloading(false);
                    if (connection != null)
                        connection.disconnect();

                    if (bos != null)
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // doInBackground returns no result, so the file's existence is the only success
                // signal; onPostExecute runs on the main thread and may add views.
                File file = new File(SplashCache.getSplashImagePath(urlString));
                if (file.exists()) {
                    showSplashImage(file);
                }
            }
        }.execute();

    }

    /**
     * The bar's max and the animated range are both 3000 and the duration is 3000 ms, so progress
     * equals elapsed milliseconds: after 1500 ms the ring is half full. The end of the animation
     * or a tap on the bar calls enterMainAfterSplash.
     */
    private void startSplashProgress() {
        mRoundProgressBar.setVisibility(View.VISIBLE);
        mRoundProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                NeoLog.info(TAG, "mRoundProgressBar onClick");
                enterMainAfterSplash();
            }
        });

        mRoundProgressBar.setMax(3000);

        // Cancels any earlier animator before the field is replaced, so only one countdown is
        // held.
        cancelProgressAnimation();

        mProgressAnimator = ObjectAnimator.ofFloat(mRoundProgressBar, "progress", 0, 3000);
        mProgressAnimator.setDuration(3000);
        mProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                NeoLog.info(TAG, "onAnimationEnd");
                enterMainAfterSplash();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mProgressAnimator.start();
    }

    /**
     * Does nothing when no countdown was started, as on the wizard path.
     */
    private void cancelProgressAnimation(){
        if(mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    /**
     * Start main activity when splash ends
     */
    private void enterMainAfterSplash() {
        NeoLog.info(TAG, "splashEnd");
        // Guarded because the animation end, a tap on the bar and onDestroy's cancel all arrive
        // here; the first call starts FragmentTabsActivity and finishes, later ones only log.
        // Unlike the timeout and skip paths, this route does not go through checkRootAndNavigate.
        if(!mSplashFinished) {
            mSplashFinished = true;
            startActivity(getSplashEndIntent());
            finish();
        }else{
            NeoLog.error(TAG, "Abandon start FragmentTabsActivity !!!");
        }
    }

    /**
     * Intent to open when splash ends
     */
    private Intent getSplashEndIntent() {
        NeoLog.info(TAG, "getSplashEndIntent");
        // Shared by the ad's target and the countdown's end, so both open the same screen.
        return new Intent(this, FragmentTabsActivity.class);
    }

    /**
     * Only an image splash routes by type. When the data has a first ad, a tap or ad close only
     * tracks its code and sets mSplashFinished, which stops later timeouts and countdowns; null
     * data does nothing.
     */
    private void onSplashClicked() {
        if (mSplashData == null) {
            return;
        }
        if (mSplashData.getAds() != null && mSplashData.getAds().size() > 0 && mSplashData.getAds().get(0) != null) {
            ReYunTracker.trackSplashAdExposure(getApplicationContext(), mSplashData.getAds().get(0).getAdCode());
            mSplashFinished = true;
            return;
        }
        handleSplashClickAction();
    }

    /**
     * An empty content string allows only types 15, 16 and 17, which open MyCreditActivity,
     * YaChangMallActivity or CreditActivity (LoginActivity when logged out); non-empty content
     * goes to types 1 to 6 as an id, a URL or JSON. Example: type 3 with content "42" opens
     * FeedDetailActivity with feed_id "42". Other types do nothing and the countdown continues.
     */
    private void handleSplashClickAction(){
        String jsonString = mSplashData.getContent();
        int type = mSplashData.getType();
        NeoLog.info(TAG, "splashClick:" + mSplashData.getType());
        NeoLog.info(TAG, "splashClick:" + jsonString);

        // The tracked URL comes from SplashCache.getCachedUrl rather than from mSplashData.
        ReYunTracker.trackSplashDetailView(mContext, "" + mSplashData.getType(), SplashCache.getCachedUrl(mContext));
        if (TextUtils.isEmpty(jsonString)) {
            switch (type) {
                case 15:
                    openMyCredit();
                    break;
                case 16:
                    openYaChangMall();
                    break;
                case 17:
                    openCredit();
                    break;
                default:
                    break;
            }
            return;
        }

        switch (type) {
            case 1:
                openLabelOrContest(jsonString);
                break;

            case 2:
                openCircleTopic(jsonString);
                break;

            case 3:
                openFeedDetail(jsonString);
                break;

            case 4:
                openWebview(jsonString);
                break;

            case 5:
                openAlbumDetail(jsonString);
                break;

            case 6:
                openH5Page(jsonString);
                break;

            default:
                break;
        }
    }

    /**
     * Under a monkey test this does nothing and the splash continues; otherwise the content goes
     * to H5WebActivity.start and this activity finishes.
     */
    private void openH5Page(String json){
        // Avoid running this page during Monkey test
        if (!MonkeyUtils.isMonkeyTest()) {
            H5WebActivity.start(mContext,json,true);
            mSplashFinished = true;
            finish();
        }
    }

    /**
     * Each open method below that leaves sets mSplashFinished before finish(), so a countdown end
     * or timeout arriving afterwards does not also open the main screen; every target intent
     * carries from_splash set to true.
     */
    private void openAlbumDetail(String albumId){
        Intent intent = new Intent(mContext, AlbumDetailActivity.class);
        intent.putExtra("neo_album_id", albumId);
        intent.putExtra("from_splash", true);
        startActivity(intent);
        mSplashFinished = true;
        finish();
    }

    private void openCircleTopic(String subject){
        Intent intent = new Intent(mContext, CircleTopicDetailActivity.class);
        intent.putExtra("subject", subject);
        intent.putExtra("from_splash", true);
        intent.putExtra("source", "splash");
        startActivity(intent);
        mSplashFinished = true;
        finish();
    }

    private void openWebview(String json){
        //Avoid openWebview page during Monkey test
        if(!MonkeyUtils.isMonkeyTest()){
            Intent intent = new Intent(mContext, WebviewActivity.class);
            intent.putExtra("url", json);
            intent.putExtra("from_splash",true);
            startActivity(intent);
            mSplashFinished = true;
            finish();
        }
    }

    private void openFeedDetail(String feedId){
        Intent intent = new Intent(mContext, FeedDetailActivity.class);
        intent.putExtra("feed_id", feedId);
        intent.putExtra("from_splash", true);
        intent.putExtra("source", "splash");
        startActivity(intent);
        mSplashFinished = true;
        finish();
    }

    /**
     * Content is JSON with tag_id and type_id, and optInt yields 0 for a missing key. type_id 1
     * opens the label detail with type "activity"; type_id 2 opens ContestActivity with tag_id as
     * action_id, so {"tag_id":7,"type_id":2} opens contest 7. Malformed JSON is caught and printed
     * and the splash stays up.
     */
    private void openLabelOrContest(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int tagId = jsonObject.optInt("tag_id");
            int typid = jsonObject.optInt("type_id");

            if (typid == 1) {
                NeoLabel label = new NeoLabel();
                label.setId(tagId);
                label.setType("activity");
                label.showLabelDetailActivity(mContext,true);
            }else if (typid == 2){
                Intent intent = new Intent(mContext, ContestActivity.class);
                intent.putExtra("action_id", tagId);
                intent.putExtra("from_splash", true);
                intent.putExtra("source", "splash");
                startActivity(intent);
            }
            mSplashFinished = true;
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splash to open my credit
     */
    private void openMyCredit() {
        // Starting both intents as one stack puts FragmentTabsActivity beneath the target, so
        // backing out of MyCreditActivity, or LoginActivity when logged out, lands on the main
        // screen.
        Intent intent = new Intent(this, FragmentTabsActivity.class);
        Intent credit = new Intent();
        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            credit.setClass(this, MyCreditActivity.class);
        } else {
            credit.setClass(this, LoginActivity.class);
        }
        Intent[] intents = new Intent[2];
        intents[0] = intent;
        intents[1] = credit;
        startActivities(intents);
        mSplashFinished = true;
        finish();
    }

    /**
     * Splash to open yachang mall
     */
    private void openYaChangMall() {
        // Same stacked launch as openMyCredit, except that a logged-in user under a monkey test
        // returns here without starting anything or finishing.
        Intent intent = new Intent(this, FragmentTabsActivity.class);
        Intent mall = new Intent();
        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            if (MonkeyUtils.isMonkeyTest()) {
                return;
            }
            mall.setClass(this, YaChangMallActivity.class);
        } else {
            mall.setClass(this, LoginActivity.class);
        }
        Intent[] intents = new Intent[2];
        intents[0] = intent;
        intents[1] = mall;
        startActivities(intents);
        mSplashFinished = true;
        finish();
    }

    /**
     * Splash to open get credit
     */
    private void openCredit() {
        // Same stacked launch, with CreditActivity for a logged-in user and LoginActivity
        // otherwise.
        Intent intent = new Intent(this, FragmentTabsActivity.class);
        Intent credit = new Intent();
        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            credit.setClass(this, CreditActivity.class);
        } else {
            credit.setClass(this, LoginActivity.class);
        }

        Intent[] intents = new Intent[2];
        intents[0] = intent;
        intents[1] = credit;
        startActivities(intents);
        mSplashFinished = true;
        finish();
    }


    /**
     * The check runs off the main thread through TaskDispatcher. If key_allow_root was stored by
     * the warning dialog, the result is true without checking; otherwise it is the negation of
     * CommonUtils.isDeviceRooted(). True leads to gotoMainActivity, false to the warning dialog,
     * and a task error is only printed.
     */
    private void checkRootAndNavigate() {

        // 判断手机是否root
        TaskDispatcher.getInstance().submit(
                new DatabaseTask<Boolean>(new DataCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean isPermitted) {
                        if (isPermitted) {
                            gotoMainActivity();
                        } else {
                            showRootWarningDialog();
                        }
                    }

                    @Override
                    public void onError(AccessError e) {
                        e.printStackTrace();
                    }
                }) {

                    @Override
                    protected void doInBackground() {
                        boolean isPermitted = true;
                        // 是否允许root用户使用
                        boolean allowRoot = SecurePrefs.getPrivateBoolean(AppStartActivity.this, "key_allow_root",
                                false);

                        if (allowRoot) {
                            postResult(true);
                        } else {
                            isPermitted = !CommonUtils.isDeviceRooted();

                            postResult(isPermitted);
                        }
                    }
                });
    }

    /**
     * Storing false here means the guide pager keeps appearing on launches until one passes or
     * accepts the root check. With both permissions granted it goes on to proceedToMain; otherwise
     * a dialog asks for the missing ones and the answer arrives in onRequestPermissionsResult.
     */
    private void gotoMainActivity() {
        NeoLog.info(TAG, "gotoMainActivity");
        SecurePrefs.putBooleanIn(this, "cn.dradaria.neoshare", "boot_wizard_key_2", false);
        if (hasRequiredPermissions()) {
            proceedToMain();
        } else {
            requestMissingPermissions();
        }
    }

    /**
     * The positive button stores key_allow_root, so later launches skip the root check, and
     * continues as if permitted; the negative button finishes the activity. Making the dialog
     * non-cancelable keeps the back key from dismissing it without a choice.
     */
    private void showRootWarningDialog() {
        Dialog dialog = DialogUtils.newTitledDialog(this,
                getString(R.string.tip_root_dialog_title),
                getString(R.string.tip_root_dialog_msg),
                getString(R.string.tip_root_dialog_pos),
                getString(R.string.tip_root_dialog_neg), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                        SecurePrefs.putPrivateBoolean(AppStartActivity.this,
                                "key_allow_root", true);
                        gotoMainActivity();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                        ActivityCompat.finishAfterTransition(AppStartActivity.this);
                    }
                });
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    /**
     * Boot wizards
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
        //Unused
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        //Unused
    }

    @Override
    public void onPageSelected(int arg0) {
        // Moves the dot indicator to the swiped page; the null check covers launches where the
        // wizard layout was never set.
        CrashTrail.getInstance().onPageSelectedEnter(arg0, this);
        if (mPageIndicator != null) {
            mPageIndicator.setCurrentPage(arg0);
        }
    }

    /**
     * Display MainActivity
     */
    private void startMainMenuActivity() {
        NeoLog.info(TAG, "startMainMenuActivity");
        // Root-check counterpart of enterMainAfterSplash: the same mSplashFinished guard keeps a
        // second call from starting another FragmentTabsActivity.
        if (!mSplashFinished) {
            mSplashFinished = true;
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            NeoLog.error(TAG, "Abandon start FragmentTabsActivity !!!");
        }
    }

    private void proceedToMain() {
        // Cleared so a later onStart does not run the permission check again.
        mPendingPermissionCheck = false;
        startMainMenuActivity();
    }

    /**
     * Check whether has phone_state and storage_state permission
     */
    private boolean hasRequiredPermissions() {
        // Both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE must be granted; either one missing
        // returns false.
        return ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Request missing permissions.
     */
    private void requestMissingPermissions() {
        Resources res = getResources();

        boolean hasPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasStorageStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        NeoLog.info("zpy", "hasPhoneStatePermission:" + hasPhoneStatePermission);
        NeoLog.info("zpy", "hasStorageStatePermission:" + hasStorageStatePermission);

        // Reached only when at least one permission is missing, so the final else means phone
        // state is granted and storage is not. Example: phone granted, storage denied gives a
        // message naming storage only and requests WRITE_EXTERNAL_STORAGE alone.
        if (!hasPhoneStatePermission && !hasStorageStatePermission) {
            showPermissionDialog(
                    String.format(res.getString(R.string.necessary_permission), res.getString(R.string.phone_state) + res.getString(R.string.and) + res.getString(R.string.storage_state)),
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else if (!hasPhoneStatePermission) {
            showPermissionDialog(
                    String.format(res.getString(R.string.necessary_permission), res.getString(R.string.phone_state)),
                    new String[]{Manifest.permission.READ_PHONE_STATE});
        } else {
            showPermissionDialog(
                    String.format(res.getString(R.string.necessary_permission), res.getString(R.string.storage_state)),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * Display Permission authorization prompt
     */
    private void checkPermissionsOnStart() {
        boolean hasPhonePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);
        boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        // Unlike requestMissingPermissions, this only shows the rationale and requests nothing
        // itself.
        if (!hasPhonePermission || !hasStoragePermission) {
            showPermissionRationale();
        }
    }

    /**
     * The button requests exactly the permissions passed in, under request code 100, which
     * onRequestPermissionsResult matches. Cancel and outside touches are disabled, so the only way
     * on is the system prompt.
     */
    private void showPermissionDialog(String tips, final String[] permissions) {
        Resources res = getResources();
        Dialog dialog = DialogUtils.newTitledSingleButtonDialog(this, res.getString(R.string.necessary_permission_title), tips,
                res.getString(R.string.next_step), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                        ActivityCompat.requestPermissions(AppStartActivity.this,
                                permissions,
                                100);
                    }
                });

        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    private void showPermissionRationale() {
        Resources res = getResources();
        // The message names both phone state and storage, whichever of them is actually missing.
        String strTxtPermission = String.format(res.getString(R.string.request_permission_message),
                res.getString(R.string.phone_state) + res.getString(R.string.and) + res.getString(R.string.storage_state));

        CommonUtils.showPermissionDialog(this, true, false, strTxtPermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Any denied entry shows the rationale and stays here: {GRANTED, DENIED} stops at the
            // second entry, while {GRANTED, GRANTED} opens the main screen. An empty grantResults
            // array skips the loop and goes on to proceedToMain.
            case 100:
                if (grantResults.length > 0) {
                    boolean hasAllPermission = true;
                    for (int grackResult : grantResults) {
                        if (grackResult != PackageManager.PERMISSION_GRANTED) {
                            hasAllPermission = false;
                            break;
                        }
                    }
                    if (!hasAllPermission) {
                        showPermissionRationale();
                        return;
                    }
                }
                proceedToMain();
                break;
            default:
                break;
        }
    }

    /**
     * Boot wizards adapter
     */
    private class GuidePagerAdapter extends RecyclingPagerAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Each call inflates a new guide5 layout filled with GUIDE_IMAGES[position]; only the
            // last position, 3 with four images, makes Enter visible and wires it to send
            // END_BOOT_WIZARD to mHandler.
            View guideView = LayoutInflater.from(AppStartActivity.this).inflate(R.layout.guide5, null);

            ImageView imageView = (ImageView) guideView.findViewById(R.id.guide_img);
            Button btnEnter = (Button) guideView.findViewById(R.id.enter);
            imageView.setImageResource(GUIDE_IMAGES[position]);

            if (position == GUIDE_IMAGES.length - 1) {
                btnEnter.setVisibility(View.VISIBLE);
                btnEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, AppStartActivity.class);
                        mHandler.sendEmptyMessage(END_BOOT_WIZARD);
                    }
                });
            }

            return guideView;
        }

        @Override
        public int getCount() {
            return GUIDE_IMAGES.length;
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NeoLog.debug(TAG, "onTrimMemory level:" + level);
        // Passes the system's trim level on to the image loader's memory cache.
        ImageLoader.INSTANCE.trimMemoryCache(this, level);
    }

    /**
     * Monitor Home key
     */
    private void registerHomeKeyReceiver() {
        // The receiver is created once and reused. On ACTION_CLOSE_SYSTEM_DIALOGS with reason
        // "homekey" it calls onBackPressed, so pressing Home marks the splash finished and leaves
        // as the back key does; any other reason is ignored.
        if(mHomeKeyReceiver == null) {
            mHomeKeyReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action)) {
                        //android.intent.action.CLOSE_SYSTEM_DIALOGS
                        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                            //HOME key
                            String reason = intent.getStringExtra("reason");
                            NeoLog.debug(TAG, "Receive broadcast ACTION_CLOSE_SYSTEM_DIALOGS and the reason is:" + reason);
                            if (!TextUtils.isEmpty(reason)) {
                                //HOME key
                                if (reason.equals("homekey")) {
                                    onBackPressed();
                                }
                            }
                        }
                    }
                }
            };
        }
        // Called once from onCreate; unregisterHomeKeyReceiver in onDestroy undoes the
        // registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, filter);
    }

    private void unregisterHomeKeyReceiver(){
        // The null check and reset turn a second call into a no-op instead of an
        // IllegalArgumentException from unregisterReceiver.
        if(mHomeKeyReceiver != null){
            unregisterReceiver(mHomeKeyReceiver);
            mHomeKeyReceiver = null;
        }
    }

    @Override
    public void finish() {
        // Every finish() in this class, including those in the open methods, reports to the
        // monitoring agent after the platform finish.
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    /**
     * This override and the ones after it only wrap the platform lifecycle calls with the
     * monitoring agent's activity traces.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
