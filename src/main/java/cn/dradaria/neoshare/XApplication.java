/*
 * Application entry point that sets up process-wide state and then watches every activity.
 * onCreate stores the context, looper, resources and content resolver in static fields for the
 * static getters. Only in the main process does it go on to read the flag that gates permission
 * confirmation and third-party SDK setup, start background initialisation, measure the screen and
 * register lifecycle callbacks. Those callbacks feed ActivityStack and count started activities to
 * detect moving to the background. On each activity start they may also run a daily bonus check
 * and a holiday skin request, under two static flags that requests turn off within a foreground
 * session and that going to the background turns back on.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.neoshare.apk.update.UpdateManager;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.view.ThirdMallWebViewActivity;
import cn.dradaria.neoshare.feed.view.LookAroundActivity;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.listener.SkinModel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.AppStartActivity;
import cn.dradaria.neoshare.login.PrivacyStatementActivity;
import cn.dradaria.neoshare.login.ProfileInitActivity;
import cn.dradaria.neoshare.login.rebuild.RegisterActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.bonus.DailyBonusCheckRequest;
import cn.dradaria.neoshare.network.skin.SkinRequest;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;
import cn.dradaria.neoshare.profile.view.DailyBonusDialogFragment;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.DatabaseManager;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.utils.ADInstance;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileCacher;
import cn.dradaria.neoshare.utils.HotfixInstance;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.dradaria.download.DownloadManager;
import com.sensetime.image.ToneModelManager;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.util.List;

import org.lasque.tusdk.core.TuSdk;

public class XApplication extends Application {

    private static final String TAG = XApplication.class.getSimpleName();
    /**
     * Set in onCreate before the process check, so getContext works in every process of the app;
     * it is null before onCreate runs.
     */
    private static Context mContext = null;
    private static Looper mLooper = null;
    private static Resources mRes = null;
    private static ContentResolver mContentResolver = null;
    /**
     * These stay zero until initSystemParameters runs, which happens only in the main process.
     */
    private static int mDeviceWidthPixels = 0;
    private static int mDeviceHeightPixels = 0;
    private static int mDensityDpi = 0;
    private static int mStatusBarHeight = 0;
    private DownloadManager mDownloadManager;
    private DatabaseManager mDatabaseHelper;
    private static AccountFullClient mAccountFullClient;
    private SkinRequest mGetSkinRequest;
    /**
     * Both start true. The daily flag clears when its request is posted and the skin flag when a
     * skin check settles; enterBackground sets both true again.
     */
    private static boolean isEnableShowDaily = true;
    private static boolean isEnableCheckHolidaySkin = true;
    private DailyBonusCheckRequest mDailyBonusCheckDoneRequest;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before any other setup, and the hotfix init follows it.
        MultiDex.install(base);
        HotfixInstance.INSTANCE.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Copies the package versionCode into ApiConfig.configRevision and versionName into
        // ApiConfig.accessToken; a lookup failure is only printed.
        getCurrentVersion();
        FeedSenderManager.getInstance();
        mLooper = getMainLooper();
        mRes = getResources();
        mContentResolver = getContentResolver();
        UpdateManager.INSTANCE.init();
        String packageName = "cn.dradaria.neoshare";
        final int pid = android.os.Process.myPid();
        String processName = getProcessName(this, pid);
        // getProcessName returns null when the pid is not found, which compares unequal, so the
        // block below is skipped as for any non-main process.
        boolean defaultProcess = packageName.equals(processName);
        if (defaultProcess) {
            NeoLog.info(TAG, "application onCreate:" + processName);
            // debugFlag is read from the stored show_permission_alert value, default true. While
            // it is true, the lifecycle callbacks may redirect to the permission screen, and the
            // SDK setup at the end of this block is skipped.
            BuildConfig.debugFlag = SecurePrefs.getBooleanIn(mContext, "cn.dradaria.neoshare", "show_permission_alert", true);
            initLeakCanary();
            initAsync();
            initDownloadManager();
            initSystemParameters();
            registerLifecycleCallbacks();
            registerGameModeReceiver();
            CommonUtils.deleteDirAndRemoveMediaRecords(Constant.remarkPath);
            ToneModelManager.getInstance().prepareModels(mContext);
            if (!BuildConfig.debugFlag) {
                ADInstance.INSTANCE.init(this);
                initUmeng();
                TuSdk.init(getApplicationContext(), Constant.cacheKey);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NeoLog.debug(TAG, "onTrimMemory level:" + level);
        // When the UI is hidden the whole image memory cache is dropped; any other level is passed
        // on for a partial trim.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            ImageLoader.INSTANCE.clearMemoryCache(this);
        } else {
            ImageLoader.INSTANCE.trimMemoryCache(this, level);
        }
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Counts started minus stopped activities; only the 0 to 1 and 1 to 0 steps mark
            // foreground and background. Example: A starts (1), B starts (2), A stops (1), B stops
            // (0); only the last stop calls enterBackground.
            private int foregroundCount = 0;

            @Override
            public void onActivityCreated(final Activity activity, Bundle bundle) {
                final boolean cur = PrivacyStatementActivity.class.getName().equals(activity.getClass().getName());
                final boolean cur1 = PermissionConfirmActivity.class.getName().equals(activity.getClass().getName());
                // When debugFlag and BuildConfig.preset are both set, any activity except the
                // privacy and permission screens is replaced by PermissionConfirmActivity. The
                // cloned intent keeps the original extras, and fromActivity names the replaced
                // class. Excluding those two screens keeps the redirect from looping.
                if (BuildConfig.debugFlag && BuildConfig.preset && !cur1 && !cur) {
                    Intent intent = (Intent) activity.getIntent().clone();
                    intent.setClass(activity.getApplicationContext(), PermissionConfirmActivity.class);
                    intent.putExtra("fromActivity", activity.getClass().getName());
                    activity.startActivity(intent);
                    activity.finish();
                }
                // A profile screen opened with profile_identity_value equal to 75101 is closed at
                // once. Like a redirected activity, it is still added to ActivityStack and leaves
                // it when destroyed.
                if (ProfileInfoFragmentActivity.class.getName().equals(activity.getClass().getName())) {
                    Intent intent = activity.getIntent();
                    if (intent != null && "75101".equals(intent.getStringExtra("profile_identity_value"))) {
                        activity.finish();
                    }
                }

                NeoLog.info("onActivityCreated = " + activity.getLocalClassName());
                ActivityStack.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                NeoLog.info("onActivityDestroyed = " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The checks run on every activity start that passes their own filters and flags,
                // not only when the app enters the foreground.
                if (isEnableShowDaily) {
                    startDailyBonusTask(activity);
                }

                if (isEnableCheckHolidaySkin) {
                    startGetHolidaySkinTask(activity);
                }

                if (foregroundCount == 0) {
                    NeoLog.debug(TAG, "enter foreground");
                    enterForeground();
                }
                foregroundCount++;
                FeedSenderManager.getInstance().resume();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pending requests are cancelled when any activity stops, subject to each task's
                // own skip rules.
                stopDailyBonusTask(activity);
                stopGetHolidaySkinTask(activity);
                foregroundCount--;
                if (foregroundCount == 0) {
                    NeoLog.debug(TAG, "enter background");
                    enterBackground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume order keeps the weak reference on whichever activity is in front.
                ActivityStack.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }
        });
    }

    private void enterBackground() {
        // Turning both flags back on lets the next foreground session run the daily bonus and skin
        // checks again.
        isEnableShowDaily = true;
        isEnableCheckHolidaySkin = true;
    }

    private void enterForeground() {

    }

    /**
     * Activity types for which the daily bonus task is neither started nor cancelled.
     */
    private boolean isEscapeActivity(Activity activity) {
        return activity instanceof AppStartActivity || activity instanceof NubiaLoginActivity
                || activity instanceof RegisterActivity
                || activity instanceof ProfileInitActivity
                || activity instanceof LookAroundActivity
                || activity instanceof ThirdMallWebViewActivity;
    }

    private void startDailyBonusTask(Activity activity) {
        if (isEscapeActivity(activity)) {
            return;
        }
        // Only a FragmentActivity has the support FragmentManager that the dialog needs.
        if (activity instanceof FragmentActivity) {
            final FragmentActivity fragmentActivity = (FragmentActivity) activity;
            if (!AccountPrefs.isLoggedIn(getContext())) {
                return;
            }
            int dailySignTime = DailyBonusPrefs.getSignTime(getContext());
            boolean isSigned = DailyBonusPrefs.isSigned(getContext());
            // A stored time of 0 means no sign time, so it never counts as today.
            boolean isSignTimeToday = (dailySignTime != 0 && DateUtils.isToday(dailySignTime));
            // Signed today means no request; otherwise the request runs only when the sign
            // reminder setting is on, and the flag stays true if it is off.
            if (isSigned && isSignTimeToday) {
                return;
            } else {
                boolean hasDailySign = Settings.INSTANCE.getSignRemind();
                if (hasDailySign) {
                    // Posting to the decor view defers the request until the view's queue runs it
                    // on the main thread.
                    fragmentActivity.getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
                            // Kept in a field so stopDailyBonusTask can cancel it; a later start
                            // replaces it.
                            mDailyBonusCheckDoneRequest = new DailyBonusCheckRequest(new ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    handleDailyBonusCheck((DailyBonusCheckDoneModel) result);
                                }

                                private void handleDailyBonusCheck(DailyBonusCheckDoneModel result) {
                                    NeoLog.debug("daily-bonus", "is_sign daily bonus check done success: " + result);
                                    if (result != null) {
                                        // The server's sign state is stored, and the dialog is
                                        // offered only when the user has not signed.
                                        DailyBonusPrefs.setSigned(getContext(), result.isSign);
                                        if (!result.isSign) {
                                            DailyBonusDialogFragment.showIfNeeded(supportFragmentManager, result);
                                        }
                                    }
                                }

                                @Override
                                public void onFail(NetworkException e) {
                                    NeoLog.debug("daily-bonus", "daily bonus check done fail");
                                }
                            });
                            mDailyBonusCheckDoneRequest.execute();
                        }
                    });

                    // Cleared as soon as the request is posted, whatever its result, so other
                    // starts in this session skip the check. A cancelled or failed check is not
                    // retried until the app goes to the background or setEnableShowDaily is
                    // called.
                    isEnableShowDaily = false;
                }
            }
        }
    }

    private boolean isEscapeSkinActivity(Activity activity) {
        return activity instanceof AppStartActivity || activity instanceof PermissionConfirmActivity;
    }

    private void startGetHolidaySkinTask(Activity activity) {
        if (isEscapeSkinActivity(activity)) {
            return;
        }
        // With the default uid, the anonymous key is fetched first, and the skin request starts
        // from the listener's onStart callback; otherwise it starts directly.
        if (AccountPrefs.isAppUidDefault(mContext)) {
            RequestManager.INSTANCE.getAnonymousKey(new ConnectionListener() {
                @Override
                public void onStart() {
                    startGetSkinRequest();
                }

                @Override
                public void onFinish() {
                }
            });
        } else {
            startGetSkinRequest();
        }
    }

    private void startGetSkinRequest() {
        mGetSkinRequest = new SkinRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                handleSkinResponse((ApiResponse<SkinModel>) response);
            }

            @Override
            public void onFail(NetworkException e) {
            }

            private void handleSkinResponse(ApiResponse<SkinModel> response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        // The id is compared before applySkin, so a newly received skin is applied
                        // and fetched once more on the next start. Checking stops for this session
                        // only when the server's skin already matches.
                        if (response.getData().getSkinId().equals(SkinManager.getInstance().getCurrentSkinId())) {
                            isEnableCheckHolidaySkin = false;
                        }
                        SkinManager.getInstance().applySkin(response.getData());
                    } else {
                        // A failure with message 9000600 resets the skin and stops checks. Any
                        // other failure, or onFail, leaves the flag set, so the next start tries
                        // again.
                        if ("9000600".equals(response.getMessage())) {
                            SkinManager.getInstance().resetSkin();
                            isEnableCheckHolidaySkin = false;
                        }
                    }
                }
            }
        });
        mGetSkinRequest.execute();
    }

    private void stopGetHolidaySkinTask(Activity activity) {
        if (isEscapeSkinActivity(activity)) {
            return;
        }
        // Cancels any pending skin request; with no request held, it only clears the field.
        if (mGetSkinRequest != null) {
            mGetSkinRequest.cancel();
        }
        mGetSkinRequest = null;
    }

    private void stopDailyBonusTask(Activity activity) {
        if (isEscapeActivity(activity)) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            if (AccountPrefs.isAppUidDefault(getContext())) {
                return;
            }
            // Cancels a held daily bonus request, but isEnableShowDaily stays false, so the
            // cancelled check does not run again in this session.
            if (mDailyBonusCheckDoneRequest != null) {
                mDailyBonusCheckDoneRequest.cancel();
            }
            mDailyBonusCheckDoneRequest = null;
        }
    }

    /**
     * Scans the running app processes for the given pid; returns null when the list is unavailable
     * or the pid is absent.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    private void initLeakCanary() {
    }

    /**
     * Maps the build type to the code passed to AccountFullClient.get: TEST_DEV gives 0,
     * TEST_INTERGRATION gives 1 and any other type 2.
     */
    private static int getAccountSdkType() {
        int buildType = 2;
        switch (BuildConfig.buildType) {
            case TEST_DEV:
                buildType = 0;
                break;
            case TEST_INTERGRATION:
                buildType = 1;
                break;
            default:
                break;
        }
        return buildType;
    }

    public static AccountFullClient getAccountFullClient() {
        // Created on first use from the application context and the configured client key and
        // secret; later calls reuse it.
        if (mAccountFullClient == null) {
            mAccountFullClient = AccountFullClient.get(getContext(),
                    ApiConfig.clientKey, ApiConfig.clientSecret, null, getAccountSdkType(), false, null);
        }
        return mAccountFullClient;
    }

    private void initAsync() {
        // Runs these three setups in order on one new thread, so onCreate does not wait for them
        // and they may not be finished when it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager.INSTANCE.init();
                FileCacher.INSTANCE.init();
                WXApi.INSTANCE.init();
            }
        }).start();
    }

    private void initSystemParameters() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        // Example: a device in landscape that reports 1920 by 1080 ends with width 1080 and height
        // 1920.
        mDeviceWidthPixels = metrics.widthPixels;
        mDeviceHeightPixels = metrics.heightPixels;
        // Width always holds the shorter side, height the longer one
        int tmp = mDeviceWidthPixels;
        if (mDeviceHeightPixels < mDeviceWidthPixels) {
            mDeviceWidthPixels = mDeviceHeightPixels;
            mDeviceHeightPixels = tmp;
        }
        mDensityDpi = metrics.densityDpi;
        mStatusBarHeight = calcStatusBarHeight(mContext);
    }

    private void initUmeng() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    private static int calcStatusBarHeight(Context context) {
        try {
            // Read the status bar dimension id from the hidden system resources
            Class<?> clz = Class.forName("com.android.internal.R$dimen");
            Object object = clz.newInstance();
            Field field = clz.getField("status_bar_height");
            // The field value is the resource id, read through its string form and parsed to an
            // int.
            int id = Integer.parseInt(field.get(object).toString());
            return context.getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the reflection or the lookup falls back to 50 pixels.
            return 50;
        }
    }

    public static int getDeviceWidth() {
        return mDeviceWidthPixels;
    }

    public static int getDeviceHeight() {
        return mDeviceHeightPixels;
    }

    public static int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    /**
     * Portrait gives the short side, and any other orientation the long side. Example: 1080 by
     * 1920 gives 1080 in portrait and 1920 in landscape.
     */
    public static int getScreenWidth(final int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? mDeviceWidthPixels : mDeviceHeightPixels;
    }

    public static int getDensityDpi() {
        return mDensityDpi;
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Synchronized; the helper is rebuilt whenever Constant.getDatabaseName reports a name
     * different from the current helper's, so callers get a helper for the current name.
     */
    public synchronized DatabaseManager getDatabaseHelper() {
        if (mDatabaseHelper == null
                || !mDatabaseHelper.getDatabaseName().equals(Constant.getDatabaseName(this))) {
            mDatabaseHelper = new DatabaseManager(this, Constant.getDatabaseName(this));
        }
        return mDatabaseHelper;
    }

    private void initDownloadManager() {
        // The download manager is limited to five worker threads.
        mDownloadManager = new DownloadManager.Builder().setContext(mContext)
                .setMaxThreads(5).build();
    }

    private void getCurrentVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ApiConfig.configRevision = info.versionCode;
            ApiConfig.accessToken = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static Looper getXMainLooper() {
        return mLooper;
    }

    public static Resources getXResource() {
        return mRes;
    }

    public static ContentResolver getXContentResolver() {
        return mContentResolver;
    }

    /**
     * Lets other code turn the daily bonus check back on within the current foreground session.
     */
    public static void setEnableShowDaily() {
        isEnableShowDaily = true;
    }

    private void registerGameModeReceiver() {
        // Registers a GameModeReceiver for the custom GAME_MODE action on the application context.
        NeoLog.info("devdev", "registerGameModeReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.dradaria.action.GAME_MODE");
        registerReceiver(
            new GameModeReceiver(), filter);
    }
}
