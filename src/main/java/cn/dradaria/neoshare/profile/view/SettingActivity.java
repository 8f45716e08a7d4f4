/*
 * Builds the settings screen from locally stored account preferences and sends each row tap
 * through one onClick switch to another screen, a dialog or a background task. Cache size and
 * cache clearing run as AsyncTasks on the thread-pool executor, and a finished clear starts a new
 * size calculation. Version checks go through UpdateManager with a weakly held
 * UpdateCheckCallback, whose results reach the UI either directly or as messages to this
 * activity's handler. The checkingVersion flag keeps manual checks from overlapping. The
 * customer-service request is registered so that onDestroy can cancel it along with pending
 * handler messages.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.apk.update.UpdateManager;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.PswModifyActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.umeng.ReYun;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileCacher;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.ScrollTitleBinder;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.upgrade.model.VersionData;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.lang.ref.WeakReference;

/**
 * Settings screen: profile header, account links, cache clearing, version check, customer service
 * entry and the exit/logout dialog. Welvilio ActivityInfo calls bracket each lifecycle method and
 * must stay paired with the super calls they wrap.
 */
@Instrumented
public class SettingActivity extends AbstractActivity implements OnClickListener {

    private static final String TAG = "SettingActivity";
    /**
     * Values of Message.what that the handler switches on. ERROR messages also carry the upgrade
     * error code in arg1.
     */
    private static final int UPDATE_SUCCESS = 3;
    private static final int ERROR = 0;
    private static final int NO_NEED_UPGRADE = 4;

    /**
     * The application context is used for preference reads, logout and the cache dialog's
     * inflation. It stays valid after logout() has finished this activity.
     */
    private Context appContext;
    private TextView titleView;

    private CircleView profileAvatar;
    private TextView nameView;
    private TextView signView;
    private ImageView qrCodeView;
    private ImageView editView;
    private RelativeLayout aboutLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout cacheLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout remindLayout;
    private RelativeLayout customerServiceLayout;
    private TextView cacheSizeView;
    private TextView localVersionView;
    private TextView bigVTextView;
    private RelativeLayout checkVersionLayout;
    private RelativeLayout bindAccountLayout;
    private RelativeLayout modifyPswLayout;
    private RelativeLayout bigVLayout;
    private RelativeLayout preferenceLayout;
    private RelativeLayout blackListLayout;
    private Button exitButton;
    private LoadingView loadingView;

    /**
     * User level read from AccountPrefs. Zero means no badge is drawn, and any value above zero
     * sends the badge tap to CertificateInfoActivity instead of CertificateCheckActivity.
     */
    private int bigVType;
    private IWeiboShareAPI weiboApi;
    private ScrollView scrollView;

    /**
     * Created lazily on the first manual version check and reused by later taps. It is set to null
     * in onDestroy.
     */
    private UpdateCheckCallback versionCallback;
    /**
     * Holds in-flight repository requests so that onDestroy can cancel them all at once.
     */
    private CancelableRegistry requestManager;
    /**
     * Set true when a manual check is sent. Any UpdateCheckCallback result that still finds the
     * activity clears it, including results of the silent check.
     */
    boolean checkingVersion = false;
    /**
     * Made visible once version data arrives, either from onSuccess or from an UPDATE_SUCCESS
     * message.
     */
    FrameLayout updateLayout;

    /**
     * The "user" extra is the only source of the user that the QR-code tap passes on. Starting
     * this activity any other way leaves that tap inert.
     */
    public static void launch(Activity activity, User user) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        showBackView();
        appContext = this.getApplicationContext();
        scrollView = (ScrollView) findViewById(R.id.sv_setting);
        titleView = (TextView) findViewById(R.id.tv_title);
        profileAvatar = (CircleView) findViewById(R.id.cv_setting_profile);
        nameView = (TextView) findViewById(R.id.tv_setting_name);
        signView = (TextView) findViewById(R.id.tv_setting_sign);
        qrCodeView = (ImageView) findViewById(R.id.iv_setting_qrcode);
        editView = (ImageView) findViewById(R.id.iv_setting_edit);

        bindAccountLayout = (RelativeLayout) findViewById(R.id.bind_account);
        bindAccountLayout.setOnClickListener(this);

        bigVLayout = (RelativeLayout) findViewById(R.id.big_v_layout);
        bigVTextView = (TextView) findViewById(R.id.big_v_text);
        bigVLayout.setOnClickListener(this);
        // Must come after bigVTextView is looked up, because the badge drawable is set on that
        // view.
        refreshBigVBadge();

        remindLayout = (RelativeLayout) findViewById(R.id.setting_remind);
        remindLayout.setOnClickListener(this);
        preferenceLayout = (RelativeLayout) findViewById(R.id.user_preference_root);
        preferenceLayout.setOnClickListener(this);
        modifyPswLayout = (RelativeLayout) findViewById(R.id.modify_psw_root);
        modifyPswLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) findViewById(R.id.setting_about);
        aboutLayout.setOnClickListener(this);
        shareLayout = (RelativeLayout) findViewById(R.id.share_app);
        shareLayout.setOnClickListener(this);
        cacheLayout = (RelativeLayout) findViewById(R.id.setting_cache);
        cacheLayout.setOnClickListener(this);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        customerServiceLayout = (RelativeLayout) findViewById(R.id.rl_setting_contact_customer_service);
        customerServiceLayout.setOnClickListener(this);

        feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback);
        feedbackLayout.setOnClickListener(this);
        exitButton = (Button) findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(this);
        localVersionView = (TextView) findViewById(R.id.local_version);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.setting_checkversion);
        checkVersionLayout.setOnClickListener(this);
        updateLayout = (FrameLayout) findViewById(R.id.settting_updatelayout);
        blackListLayout = (RelativeLayout) findViewById(R.id.black_list_users);
        blackListLayout.setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.loadingview_setting);
        // The cache label shows the calculating text until the background size lookup returns.
        new CacheSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        localVersionView.setText(getString(R.string.local_version, ApiConfig.accessToken));
        // Sent before requestManager exists. That order works because the version path never
        // touches requestManager.
        checkVersionSilently();
        weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();
        // Must exist before any click reaches contactCustomerService and before onDestroy, which
        // calls cancelAll on it unconditionally.
        requestManager = new CancelableRegistry();
        ReYunTracker.trackSettingPageClick(XApplication.getContext());
        // Also attaches the edit and QR-code click listeners, so those two views respond only
        // after this call.
        refreshProfile();
        ScrollTitleBinder.setupScrollTitle(this, R.string.str_setting, scrollView);
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * Level 1 picks the v_2 drawable and any other non-zero level picks talent_1. For example,
     * level 2 shows talent_1, while level 0 leaves the view untouched. It runs only in onCreate,
     * so a level change shows only after the activity is recreated.
     */
    private void refreshBigVBadge() {
        bigVType = AccountPrefs.getUserLevel(getContext());
        NeoLog.debug(TAG, "bigVType == " + bigVType);
        if (bigVType != 0) {
            Drawable drawable;
            if (bigVType == 1) {
                drawable = getResources().getDrawable(R.drawable.v_2);
            } else {
                drawable = getResources().getDrawable(R.drawable.talent_1);
            }
            bigVTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    /**
     * A null or empty signature falls back to the default_my_sign string. TextUtils.isEmpty covers
     * both cases, and the preference is read a second time only when it is non-empty.
     */
    private void refreshProfile() {
        nameView.setText(AccountPrefs.getNickName(getContext()));
        profileAvatar.setLevel(AccountPrefs.getUserLevel(getContext()));
        ImageLoader.INSTANCE.displayImage(getContext(), profileAvatar,
                AccountPrefs.getUserImage(getContext()), ImageOptions.avatarOptions(), null);
        String sign = (TextUtils.isEmpty(AccountPrefs.getUserSign(getContext()))) ? getContext()
                .getString(R.string.default_my_sign) : AccountPrefs.getUserSign(getContext());
        signView.setText(sign);
        editView.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);
    }

    /**
     * Shows the calculating text, reads the cache size off the UI thread and puts the returned
     * string into cacheSizeView unchanged.
     */
    class CacheSizeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cacheSizeView.setText(R.string.str_calc);
        }

        @Override
        protected String doInBackground(Void... params) {
            return computeCacheSize(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showCacheSize(result);
        }

        /**
         * Runs on the worker thread, so it must not touch views.
         */
        protected String computeCacheSize(Void... params) {
            return FileCacher.INSTANCE.size();
        }

        /**
         * Runs on the UI thread because onPostExecute is its only caller.
         */
        protected void showCacheSize(String result) {
            super.onPostExecute(result);
            cacheSizeView.setText(result);
        }

    }

    /**
     * Expects exactly one Boolean parameter, which is read as keepImages. It shows a loading
     * dialog during the clear, then dismisses it and starts a new CacheSizeTask so the label
     * reflects the emptied cache.
     */
    class ClearCacheTask extends AsyncTask<Object, Void, Boolean> {

        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createLoadingDialog();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return clearCacheInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCacheCleared(result);
        }

        protected Boolean clearCacheInBackground(Object... params) {
            // Unboxing means a missing or null first parameter throws here. showClearCacheDialog
            // supplies the checkbox state.
            boolean keepImages = (Boolean) params[0];
            clearAllCache(keepImages);
            // The result is constant and onCacheCleared never inspects it.
            return true;
        }

        protected void onCacheCleared(Boolean result) {
            super.onPostExecute(result);
            // progressDialog was set in onPreExecute, which AsyncTask runs before this callback.
            progressDialog.dismiss();
            new CacheSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Cancelling registered requests and dropping queued handler messages stops pending
     * customer-service results and version toasts from acting on a destroyed screen. Clearing
     * versionCallback releases the reusable manual-check callback.
     */
    @Override
    protected void onDestroy() {
        requestManager.cancelAll();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        versionCallback = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.this);

        switch (view.getId()) {
            case R.id.iv_setting_qrcode:
                // Without the extra, the tap does nothing.
                if (getIntent().hasExtra("user")) {
                    BusinessCardActivity.start(SettingActivity.this,
                            (User) getIntent().getParcelableExtra("user"));
                }
                break;

            case R.id.iv_setting_edit:
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, ProfileSettingActivity.class);
                intent.putExtra("userId",
                        AccountPrefs.getAppUid(getContext()));
                startActivity(intent);
                break;

            case R.id.bind_account:
                startActivity(new Intent(SettingActivity.this, AccountBindActivity.class));
                break;

            case R.id.big_v_layout:
                Intent intent_v = new Intent();
                // A negative level also falls to CertificateCheckActivity. Levels 1 and 2 both
                // open CertificateInfoActivity.
                if (bigVType > 0) {
                    intent_v.setClass(getContext(), CertificateInfoActivity.class);
                } else {
                    intent_v.setClass(getContext(), CertificateCheckActivity.class);
                }
                startActivity(intent_v);
                break;

            case R.id.modify_psw_root:
                startActivity(new Intent(SettingActivity.this, PswModifyActivity.class));
                break;

            case R.id.setting_remind:
                openRemindSettings();
                break;

            case R.id.user_preference_root:
                startActivity(new Intent(SettingActivity.this, UserPreferenceSettingActivity.class));
                break;

            case R.id.black_list_users:
                startActivity(new Intent(SettingActivity.this, ProfileBlackListActivity.class));
                break;

            case R.id.setting_feedback:
                UmengEventTracker.SettingEvents.feedback();
                openFeedback();
                break;

            case R.id.setting_cache:
                UmengEventTracker.SettingEvents.cleanCache();
                showClearCacheDialog();
                break;

            case R.id.setting_about:
                openAbout();
                break;

            case R.id.share_app:
                shareApp();
                break;

            case R.id.rl_setting_contact_customer_service:
                contactCustomerService();
                break;

            case R.id.setting_checkversion:
                UmengEventTracker.SettingEvents.checkVersion();
                // Repeated taps during a check only log. The callback is reused, and the flag
                // stays true until one of its three result methods runs on a live activity.
                if (!checkingVersion) {
                    if (versionCallback == null) {
                        versionCallback = new UpdateCheckCallback(this, false);
                    }
                    UpdateManager.INSTANCE.getVersion(versionCallback);
                    checkingVersion = true;
                } else {
                    NeoLog.debug(TAG, "checking new version!!");
                }
                break;

            case R.id.exit_btn:
                showExitDialog();
                break;

            default:
                break;

        }
    }

    private void openRemindSettings() {
        Intent intent = new Intent(SettingActivity.this, MessageRemindSettingActivity.class);
        startActivity(intent);
    }

    /**
     * The tracking event fires even when the login check stops the share. The invite URL is
     * inviteUrl with the token id appended, and it is used both as the target and inside the
     * description text.
     */
    private void shareApp() {
        UmengEventTracker.SettingEvents.recommendToFriend();
        if (AccountPrefs.checkLoginAndNotify(this)) {
            return;
        }

        ForwardInfo info = new ForwardInfo.Builder()
                .withTitle(
                        XApplication.getXResource().getString(R.string.inviting_friend_add_shijie))
                .withTargetUrl(ApiConfig.inviteUrl + AccountPrefs.getAppTokenId(XApplication.getContext()))
                .withDescription(XApplication.getXResource().getString(R.string.inviting_friend_send_message,
                    ApiConfig.inviteUrl + AccountPrefs.getAppTokenId(XApplication.getContext())))
                .build();
        InviteSharePopWindow shareRestPopWindow = new InviteSharePopWindow(this, info);
        // The popup is anchored to the share row that was tapped.
        shareRestPopWindow.toggle(shareLayout);
    }

    public void openAbout() {
        Intent intent = new Intent();
        intent.setClass(SettingActivity.this, AboutDetailActivity.class);
        startActivity(intent);
    }

    public void openFeedback() {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * The login-prefs logout runs against the application context before this activity finishes.
     * The remaining tracker, daily-bonus and application-flag resets follow in that order.
     */
    public void logout() {
        AccountPrefs.logoutAndGoToLogin(appContext);
        finish();
        ReYun.INSTANCE.logout(this);
        DailyBonusPrefs.clear(appContext);
        XApplication.setEnableShowDaily();
    }

    /**
     * The originals directory is created before its size is measured, so the size lookup always
     * has a directory to read. The checkbox label embeds that formatted size. The checked state
     * becomes ClearCacheTask's single keepImages parameter.
     */
    private void showClearCacheDialog() {
        String title = getString(R.string.dialog_title_message);
        String ok = getString(android.R.string.ok);
        String cancel = getString(R.string.cancel);
        View view = LayoutInflater.from(appContext).inflate(R.layout.cache_dialog_view, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
        CommonUtils.ensureDirExists(Constant.originalPath);

        String result = FileUtil.getFormattedFileSize(Constant.originalPath);
        checkBox.setText(appContext.getString(R.string.dialog_content_message, result));
        DialogUtils.newTitledViewDialog(this, title, view, ok, cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.class);
                new ClearCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        checkBox.isChecked());
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.class);
            }
        });
    }

    private void showExitDialog() {
        // No dialog is shown during monkey runs or when isActivityCommittable reports false, which
        // avoids committing the fragment transaction below.
        if (MonkeyUtils.isMonkeyTest() || !isActivityCommittable()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.exit_pop, null);
        // When AccountPrefs reports the default uid, the logout row is hidden and only the close
        // option remains.
        if (AccountPrefs.isAppUidDefault(appContext)) {
            view.findViewById(R.id.exit).setVisibility(View.GONE);
        }
        // Closes the app without logging out. It clears temporary feeds, disables the push
        // receiver, stops message watching and exits the whole activity stack.
        view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.class);
                UmengEventTracker.SettingEvents.quitApp();
                clearTempFeed();
                CommonUtils.setPushReceiverEnabled(false);
                MessageManager.INSTANCE.stopWatching();
                ActivityStack.getInstance().exitApp();
            }
        });

        // Logs the user out. It clears the push alias first, then temporary feeds, then account
        // state through logout(), then all notifications, and finally restarts message watching.
        view.findViewById(R.id.exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.class);
                UmengEventTracker.SettingEvents.quitApp();
                PushCommands.setAlias(XApplication.getContext(), "");
                clearTempFeed();
                logout();
                cancelNotifications();
                MessageManager.INSTANCE.startWatching();
            }
        });
        // Any existing fragment tagged "dialog" is detached before the new one is shown under the
        // same tag, so repeated taps do not stack visible dialogs.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        // The cancel button's listener only records the click.
        MyDialogFragment.newInstance(R.string.exit_app, view, R.string.cancel,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, SettingActivity.class);

                    }
                }).show(ft, "dialog");
    }

    /**
     * Goes through the application context, so it cancels every notification the app has posted,
     * not only those from this screen.
     */
    private void cancelNotifications() {
        ((NotificationManager) XApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Deletes temporary feed rows from the database and logs how many rows were removed.
     */
    private void clearTempFeed() {
        int row = FeedDao.deleteTempFeeds(appContext);
        LogUtil2.logDebugTag(TAG, "ct-->clearTempFeed deleted row = " + row);
    }

    /**
     * Runs on ClearCacheTask's worker thread. keepImages affects only FileCacher.clear. The
     * external cache, image-loader disk cache and app subdirectories are always cleared.
     */
    public void clearAllCache(boolean keepImages) {
        CommonUtils.clearExternalCache(appContext);
        FileCacher.INSTANCE.clear(keepImages);
        ImageLoader.INSTANCE.clearDiskCache(this);
        deleteAppDirectories();
    }

    /**
     * Removes three fixed subdirectories under the external root path.
     */
    private void deleteAppDirectories() {
        CommonUtils.deleteDirectory(Constant.externalRootPath + "/" + "save");
        CommonUtils.deleteDirectory(Constant.externalRootPath + "/" + "camera");
        CommonUtils.deleteDirectory(Constant.externalRootPath + "/" + "upload");
    }

    /**
     * Called from ClearCacheTask.onPreExecute on the UI thread. Touches outside the dialog do not
     * close it, so it closes only when the task dismisses it. The dismiss listener stops the
     * spinner animation.
     */
    public Dialog createLoadingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.loading_dialog_view, null);
        view.setBackground(null);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
        tipTextView.setText(getString(R.string.loading_clean_error));
        final ImageView spinner = (ImageView) view.findViewById(R.id.img);
        spinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_rotate));
        Dialog dialog = DialogUtils.newViewDialog(this, view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                spinner.clearAnimation();
            }
        });
        return dialog;
    }

    /**
     * Shows the loading view and requests the customer-service account with the current token id.
     * On success the returned User is passed to SocialRepository.deleteUser even if the screen has
     * gone away. Hiding the loader and opening the chat list happen only when isCommittable
     * reports true. The request is registered so onDestroy can cancel it.
     */
    private void contactCustomerService() {
        loadingView.setText(R.string.connecting_customer_service);
        loadingView.showLoading();
        CancelableRequest customerServiceRequest = MessageRepository.INSTANCE
                .requestCustomerServiceAccount(
                        AccountPrefs.getAppTokenId(XApplication.getContext()), new DataCallback() {
                            @Override
                            public void onSuccess(Object userObj) {
                                // The callback must deliver a User here, or the cast throws.
                                final User user = (User) userObj;
                                NeoLog.debug(TAG, "user: " + user);
                                new SocialRepository().deleteUser(user);
                                if (isCommittable()) {
                                    loadingView.hideLoading();
                                    WorkingMessageListActivity.start(SettingActivity.this, user);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                NeoLog.debug(TAG, "onError");
                                if (isCommittable()) {
                                    loadingView.hideLoading();
                                    ToastUtil.showToast(R.string.detail_network_error);
                                }
                            }

                        });

        requestManager.register(customerServiceRequest);
    }

    /**
     * Builds a fresh silent callback instead of using versionCallback, so a later manual tap still
     * creates its own non-silent callback.
     */
    private void checkVersionSilently() {
        UpdateManager.INSTANCE.getVersion(new UpdateCheckCallback(this, true));
    }

    // A silent check only shows the dialog for forced upgrades and no toasts.
    private static class UpdateCheckCallback implements
            cn.dradaria.upgrade.http.VersionCallback {

        /**
         * A weak reference keeps a slow version request from holding a destroyed activity. A
         * cleared reference makes each callback drop its result.
         */
        WeakReference<SettingActivity> activityRef;
        boolean silent;

        public UpdateCheckCallback(SettingActivity activity, boolean silent) {
            activityRef = new WeakReference<>(activity);
            this.silent = silent;
        }

        /**
         * If the data is null, an error is logged and nothing else happens. Otherwise the update
         * layout is shown and the data is stored. Then: silent with a forced upgrade shows the
         * force dialog; silent without one shows nothing more; manual shows the force or the
         * normal dialog. No dialog appears once the activity is finishing.
         */
        @Override
        public void onSuccess(VersionData versionData) {
            NeoLog.debug(TAG, "versionData:" + versionData);
            NeoLog.debug(TAG, "isSilence:" + silent);
            SettingActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity == null) {
                NeoLog.debug(TAG, "SettingActivity has been destroyed.");
                return;
            }

            // The flag is cleared before the null check, so a null result still allows the next
            // manual tap to check again.
            activity.checkingVersion = false;
            if (versionData == null) {
                NeoLog.error(TAG, "Error,VersionData is null.");
                return;
            }
            activity.updateLayout.setVisibility(View.VISIBLE);
            UpdateManager.INSTANCE.setVersionData(versionData);
            if (silent) {
                if (!activity.isFinishing() && versionData.isForceUpgrade()) {
                    UpdateManager.INSTANCE.showForeUpdateDialog(versionData);
                }
            } else {
                if (!activity.isFinishing()) {
                    if (!versionData.isForceUpgrade()) {
                        UpdateManager.INSTANCE.showNomalUpdateDlg(versionData);
                    } else {
                        UpdateManager.INSTANCE.showForeUpdateDialog(versionData);
                    }
                }
            }
        }

        @Override
        public void onNoUpdate() {
            NeoLog.debug(TAG, "onGetNoVersion");
            NeoLog.debug(TAG, "isSilence:" + silent);
            SettingActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity == null) {
                NeoLog.debug(TAG, "SettingActivity has been destroyed.");
                return;
            }

            activity.checkingVersion = false;
            if (!silent) {
                // Posting through the handler puts the toast on the thread that owns the handler,
                // whatever thread the callback arrives on.
                activity.handler.obtainMessage(NO_NEED_UPGRADE).sendToTarget();
            }
        }

        @Override
        public void onError(int error) {
            NeoLog.error(TAG, "error:" + error);
            NeoLog.error(TAG, "isSilence:" + silent);
            SettingActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity == null) {
                NeoLog.debug(TAG, "SettingActivity has been destroyed.");
                return;
            }
            activity.checkingVersion = false;
            if (!silent) {
                Message msg = activity.handler.obtainMessage(ERROR);
                msg.arg1 = error;
                msg.sendToTarget();
            }
        }

    }

    /**
     * Created by a field initializer during activity construction, so the no-argument Handler
     * binds to the looper of the constructing thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the update layout if it has been found and clears the in-progress flag.
                case UPDATE_SUCCESS:
                    if (updateLayout != null) {
                        updateLayout.setVisibility(View.VISIBLE);
                    }
                    checkingVersion = false;
                    break;
                case ERROR:
                    // Maps upgrade error codes to toasts. For example, onError(2004) queues ERROR
                    // with arg1 2004, which lands here and shows upgrade_server_busy. Code 1000
                    // gives network_not_connected, 1001 gives network_error, and any other code
                    // gives unknow_error.
                    switch (msg.arg1) {
                        case 1000:
                            ToastUtil.showToast(R.string.network_not_connected);
                            break;
                        case 1001:
                            ToastUtil.showToast(R.string.network_error);
                            break;
                        case 2004:
                            ToastUtil.showToast(R.string.upgrade_server_busy);
                            break;
                        default:
                            ToastUtil.showToast(R.string.unknow_error);
                            break;
                    }

                    break;
                case NO_NEED_UPGRADE:
                    ToastUtil.showToast(R.string.no_need_upgrade);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void finish() {
        super.finish();
        // Recorded only after super.finish() has run, which also covers the finish() call inside
        // logout().
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The resume record opens before super.onResume and its end trace closes after it, so the
        // trace spans the whole superclass resume.
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        // The stop record is made after super.onStop returns, whereas the pause record is made
        // before super.onPause.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
