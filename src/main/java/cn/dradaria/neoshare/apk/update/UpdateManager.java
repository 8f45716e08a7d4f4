/*
 * Drives the app's self-update. init configures the upgrade manager and the download notification.
 * A successful version check opens either an optional or a forced update dialog, and confirming it
 * starts a download or installs an APK that was already downloaded. Check and download callbacks
 * report errors and progress by posting message codes to mUpdateHandler, which shows toasts, feeds
 * the progress dialog or updates notification 3. State shared across these paths lives in the enum
 * singleton: mVersionData, mShouldNotice and mProgressChangeListener, the last of which decides
 * whether progress goes to the dialog or to the notification.
 */
package cn.dradaria.neoshare.apk.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.framework.ActivityStates;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NotificationChannels;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.api.UpgradeMessage;
import cn.dradaria.upgrade.http.DownloadCallback;
import cn.dradaria.upgrade.http.VersionCallback;
import cn.dradaria.upgrade.model.VersionData;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.io.File;

/**
 * update 相关的 Manager
 */
public enum UpdateManager {
    /**
     * Single enum constant, so every caller shares one set of dialogs, listeners and download
     * state.
     */
    INSTANCE;

    /**
     * Set by a successful check or by setVersionData; download callbacks read it to tell forced
     * from optional handling and to know which version to install.
     */
    private VersionData mVersionData; // 待更新的版本信息
    private Dialog dialog; // 建议更新对话框
    private Dialog forceDialog; // 强制更新对话框
    private NubiaUpgradeManager mUpgradeManager;
    private NubiaUpdateConfiguration.Builder mBuilder;
    private NubiaUpdateConfiguration mNubiaUpdateConfiguration;
    /**
     * Message codes for mUpdateHandler, numbered consecutively from 1 to 7.
     */
    private static final int MSG_GET_VERSION_ERROR = 1;
    private static final int MSG_DOWNLOAD_ERROR = MSG_GET_VERSION_ERROR + 1;
    private static final int MSG_NO_NEWVERSION = MSG_DOWNLOAD_ERROR + 1;
    private static final int MSG_UPDATE_PROGRESS = MSG_NO_NEWVERSION + 1;
    private static final int MSG_START_NOTIFICATION = MSG_UPDATE_PROGRESS + 1;
    private static final int MSG_DOWNLOAD_PROGRESS = MSG_START_NOTIFICATION + 1;
    private static final int MSG_DOWNLOAD_COMPLETE= MSG_DOWNLOAD_PROGRESS + 1;
    private static final String LAST_NOTIFY_TIME = "last_notify_time";
    /**
     * Written by getVersion(boolean) and read only when the check result arrives, so a newer call
     * overwrites the flag for a check that has not yet answered.
     */
    private boolean mShouldNotice = false;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Rebuilt on every progress update and posted under id 3, the same id used to show and to
     * cancel the download notification.
     */
    private Notification mNotification;

    // 升级notification builder android O以上
    private Notification.Builder builder;

    /**
     * Set by showDownloadDlg and cleared by its cancel button; while it is non-null, download
     * progress goes to the dialog instead of the notification.
     */
    private ProgressListener mProgressChangeListener; // 弹窗中进度条监听器



    /**
     * Preference flag for devices without a channel value: false or absent means the one
     * suppressed first dialog has not happened yet.
     */
    private static final String PRE_KEY_YU_ZHI_NEED_UPDATE = "pre_key_yu_zhi_need_update"; //预置机更新弹窗提示={true:需要弹窗更新需求，false:不需要弹窗更新需求}


    /**
     * Must run before getVersion, startDownload, installApk or the dialogs, which all dereference
     * mUpgradeManager. The configuration is built first because initNotification reads its
     * description, channel and icon.
     */
    public void init() {
        mNubiaUpdateConfiguration = buildConfiguration();
        if (BuildConfig.isTestBuild()) {
            mUpgradeManager = NubiaUpgradeManager.getInstance(XApplication.getContext(),
                    "", "");
        } else {
            mUpgradeManager = NubiaUpgradeManager.getInstance(XApplication.getContext(),
                    "", "");
        }

        // Debug mode of the upgrade manager follows whether this is a test build.
        mUpgradeManager.setDebugMode(BuildConfig.isTestBuild());

        mUpgradeManager.setConfiguration(mNubiaUpdateConfiguration);

        mUpgradeManager.addListener(downLoadListener); //set download listener

        initNotification();
    }

    /**
     * Fills the builder with the app name as channel and description and the launcher icon for
     * notifications; initNotification later reads these values back from the built result.
     */
    private NubiaUpdateConfiguration buildConfiguration() {
        Resources resource = XApplication.getXResource();

        mBuilder = new NubiaUpdateConfiguration.Builder();
        // 频道名称
        mBuilder.setChannel(resource.getString(R.string.app_name));
        // 更新描述
        mBuilder.setUpdateDescription(resource.getString(R.string.app_name));
        // 通知图标
        mBuilder.setNotifyMode(R.drawable.ic_launcher);
        // 是否静默安装
        mBuilder.setSilentInstall(false);
        // 检查过程消息
        mBuilder.setCheckListener(new UpgradeMessage.CodeMessage(R.drawable.ic_launcher,
                resource.getString(R.string.app_name)));
        // 安装过程消息
        mBuilder.setInstallListener(new UpgradeMessage.CodeMessage(R.drawable.ic_launcher,
                resource.getString(R.string.app_name)));
        // 文件下载路径
        String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "NeoShare" + File.separator + "upgrade" + File.separator;

        // The download folder resolves to <external storage>/NeoShare/upgrade/, with a trailing
        // separator, and is handed to setApkUrl.
        NeoLog.info("Upgrade", "path:" + savePath);

        mBuilder.setApkUrl(savePath);
        // 检查更新间隔
        long interval = -1; //先关闭间隔机制
        // A check interval of -1 is passed here; the once-a-day gate is instead offered by
        // shouldCheckNewVersion, based on the last notify time.
        mBuilder.setCheckInterval(interval);
        return mBuilder.build();
    }

    /**
     * 版本更新检测
     *
     * @param mShouldNotice 检测失败或没有新版本时是否提示
     */
     public void getVersion(boolean mShouldNotice) {
        // Kept in the field because mGetVersionListener reads it only when the result arrives. It
        // gates the error and no-update toasts, not the update dialogs.
        this.mShouldNotice = mShouldNotice;
        mUpgradeManager.checkUpdate(XApplication.getContext(), mGetVersionListener);
    }

    /**
     * 版本更新检测
     */
    public void getVersion(VersionCallback callback) {
        // The result goes to the caller's callback instead of mGetVersionListener, so no dialog
        // opens, mVersionData is not updated and no notify time is recorded.
        mUpgradeManager.checkUpdate(XApplication.getContext(), callback);

    }

    /**
     * 开始下载
     *
     * @param vd            VersionData
     * @param isForceUpdate 是否是强制更新
     */
     public void startDownload(VersionData vd, boolean isForceUpdate) {
        // Forced updates open the progress dialog before the download starts. That way
        // mProgressChangeListener is already set when progress callbacks arrive, and they are
        // routed to the dialog rather than to the notification.
        if (isForceUpdate) {
            showDownloadDlg(vd);
        }
        mUpgradeManager.startDownload(XApplication.getContext(), vd);
    }

    /**
     * 判断最新版本apk是否存在
     */
     public boolean isVersionExist(VersionData vd) {
        // Both dialogs call this to choose between installing the existing file and downloading.
        return mUpgradeManager.isDownloaded(vd);
    }

     public void installApk(VersionData vd) {
        mUpgradeManager.installUpdate(XApplication.getContext(), vd);
        // A forced update also exits the app right after the install request; an optional update
        // leaves it running.
        if (vd.isForceUpgrade()) {// 如果是强制更新，则安装apk时将应用退出
            ActivityStack.getInstance().exitApp();
        }
    }

    /**
     * 建议更新对话框
     */
     public void showNomalUpdateDlg(final VersionData mVersionData) {
        // Checked once when the dialog is built and captured by the click handlers. A file that
        // finishes downloading while the dialog is open therefore still takes the download branch.
        final boolean isNewVersionApkExist = isVersionExist(mVersionData);
        LayoutInflater inflater = (LayoutInflater) XApplication.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.updateinfo, null);
        TextView titleTextView = ((TextView) view.findViewById(R.id.updateinfo));
        TextView sizeTextView = ((TextView) view.findViewById(R.id.updatesize));
        TextView descpText = ((TextView) view.findViewById(R.id.updatecontent));

        // Title is the app name with the version name appended, for example the app name followed
        // by 2.1.0. An empty version name keeps the layout's own text.
        if (!TextUtils.isEmpty(mVersionData.getVersionName())) {
            titleTextView.setText(XApplication.getXResource().getString(R.string.app_name)
                    + mVersionData.getVersionName());
        }

        // A size of -1 leaves the size text unset. Any other value is prefixed with
        // update_versize, formatted by FileUtil and followed by a newline.
        if (mVersionData.getApkSize() != -1) {
            sizeTextView.setText(XApplication.getXResource().getString(R.string.update_versize) + FileUtil.formatSize(
                    mVersionData.getApkSize()) + "\n");
        }

        if (!TextUtils.isEmpty(mVersionData.getDescription())) {
            descpText.setText(mVersionData.getDescription());
        } else {
            // Without a description the text view is removed from the layout rather than left
            // blank.
            descpText.setVisibility(View.GONE);
        }

        String mLeftText, mRightText;

        // 如果存在新apk，右键文字为安装
        if (isNewVersionApkExist) {
            // The left button is always later; only the right button's text switches between
            // install and update_version.
            mLeftText = XApplication.getXResource().getString(R.string.later);
            mRightText = XApplication.getXResource().getString(R.string.install);
        } else {
            mLeftText = XApplication.getXResource().getString(R.string.later);
            mRightText = XApplication.getXResource().getString(R.string.update_version);
        }

        final Activity activity = ActivityStack.getInstance().getCurrentActivity();
        // Nothing is built when there is no current activity or it is destroyed or finishing, so
        // such a check result shows no dialog.
        if (activity != null && !ActivityStates.isActivityDestroyed(activity) && !activity.isFinishing()) {
            // Any earlier optional dialog is dismissed and dropped first, so the field tracks at
            // most one.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            dialog = DialogUtils.newViewCheckDialog(activity, view, false, mRightText, mLeftText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CrashTrail.getInstance().onClickEventEnter(view, UpdateManager.class);

                            EventTracker.UpdateEvents.trackUpdateConfirm(XApplication.getContext());

                            // The permission check currently always passes. Dismissal sits inside
                            // this branch, so a failing check would leave the dialog open.
                            if (ApkInstallPermission.hasInstallPermission(activity)) {
                                if (isNewVersionApkExist) {
                                    installApk(mVersionData);
                                } else {
                                    UmengEventTracker.MessageNotificationEvents.downloadUpdateVersion();
                                    // Downloading needs mounted external storage because the save
                                    // path from buildConfiguration lies there. Otherwise only a
                                    // toast appears, and the dialog still closes.
                                    if (CommonUtils.isExternalStorageMounted()) {
                                        startDownload(mVersionData, false);
                                    } else {
                                        CommonUtils.showToast(XApplication.getContext(),
                                                R.string.sdcard_not_available);
                                    }
                                }
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CrashTrail.getInstance().onClickEventEnter(view, UpdateManager.class);
                            EventTracker.UpdateEvents.trackUpdateCancel(XApplication.getContext());

                            UmengEventTracker.MessageNotificationEvents.cancelUpdateVersion();
                            // Declining only closes the dialog; nothing is stored, so the next
                            // successful check offers the update again.
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
        }
    }

    /**
     * 强制更新对话框
     */
     public void showForeUpdateDialog(final VersionData versionData) {
        NeoLog.error("update", "------------->isNewVersionApkExist 1:");
        String mLeftText, mRightText;
        String content = "";
        mLeftText = XApplication.getXResource().getString(R.string.later);
        final boolean isNewVersionApkExist = isVersionExist(versionData);
        // 如果存在新apk，右键文字为安装
        if (isNewVersionApkExist) {
            // The message formats the new version name and the running ApiConfig.versionName into
            // force_install or force_update, for example new 2.1.0 over current 2.0.0.
            content = XApplication.getXResource().getString(R.string.force_install, versionData.getVersionName(),ApiConfig.versionName);
            mRightText = XApplication.getXResource().getString(R.string.install);
        } else {
            content = XApplication.getXResource().getString(R.string.force_update, versionData.getVersionName(),ApiConfig.versionName);
            mRightText = XApplication.getXResource().getString(R.string.download_install);
        }
        final Activity activity = ActivityStack.getInstance().getCurrentActivity();
        // Returns before touching forceDialog when no live activity exists, so an earlier forced
        // dialog stays as it was.
        if (activity == null || ActivityStates.isActivityDestroyed(activity) || activity.isFinishing()) {
            return;
        }
        // A previous forced dialog is dismissed and replaced, so the field keeps at most one.
        if (forceDialog != null) {
            if (forceDialog.isShowing()) {
                forceDialog.dismiss();
            }
            forceDialog = null;
        }
        forceDialog = DialogUtils.newCheckDialog(activity, content, false, mRightText,
                mLeftText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, UpdateManager.class);
                        NeoLog.error("update", "------------->isNewVersionApkExist 2:");
                        EventTracker.UpdateEvents.trackUpdateConfirm(XApplication.getContext());

                        // Unlike the optional dialog, this handler never dismisses forceDialog. A
                        // forced download additionally opens the progress dialog through
                        // startDownload.
                        if (ApkInstallPermission.hasInstallPermission(activity)) {
                            if (isNewVersionApkExist) {
                                installApk(versionData);
                            } else {
                                UmengEventTracker.MessageNotificationEvents.forceDownloadUpdate();
                                if (CommonUtils.isExternalStorageMounted()) {
                                    startDownload(versionData, true);
                                } else {
                                    CommonUtils.showToast(XApplication.getContext(),
                                            R.string.sdcard_not_available);
                                    // Without external storage the forced update cannot proceed,
                                    // so the app exits after the toast.
                                    ActivityStack.getInstance().exitApp();
                                }
                            }
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, UpdateManager.class);
                        EventTracker.UpdateEvents.trackUpdateCancel(XApplication.getContext());

                        UmengEventTracker.MessageNotificationEvents.forceCancelUpdate();
                        // Declining a forced update exits the app instead of just closing the
                        // dialog.
                        ActivityStack.getInstance().exitApp();
                    }
                });
        // The dialog is not cancelable, and the key listener consumes back by returning true. Back
        // sends the user to the home screen and leaves the dialog in place.
        forceDialog.setCancelable(false);
        forceDialog.setOnKeyListener(new Dialog.OnKeyListener() { // 监听返回键
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goHome();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 弹框显示下载进度
     */
     public void showDownloadDlg(final VersionData data) {
        LayoutInflater inflater = (LayoutInflater) XApplication.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.update_progress_layout, null);
        final TextView progress = (TextView) view.findViewById(R.id.download_progress);
        final TextView progress_size = (TextView) view.findViewById(R.id.download_size);
        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Captured once from the version data; the listener derives its kilobyte figures from it.
        final long totalFileSize = data.getApkSize();
        NeoLog.info("", "totalFileSize=" + totalFileSize);
        // Updates the views of this layout. It is only invoked from mUpdateHandler through
        // MSG_UPDATE_PROGRESS.
        mProgressChangeListener = new ProgressListener() {
            @Override
            public void onProgress(int curProgress) {
                NeoLog.info("", "onProgress=" + curProgress);
                bar.setProgress(curProgress); // 设置进度条的当前进度

                // Bytes are multiplied by the percent before dividing, so integer division does
                // not truncate to zero. For example, 2,048,000 bytes at 25 gives
                // 2,048,000*25/100/1024 = 500 downloaded and 2,048,000/1024 = 2000 in total, both
                // in KB.
                progress_size.setText((totalFileSize * curProgress / 100 / 1024) + "" + (totalFileSize / 1024) + "");
                progress.setText(curProgress + "%");
            }
        };

        String mRightText = XApplication.getXResource().getString(R.string.cancel);
        // The listener is already set even when no activity is available, so progress is still
        // routed to it and not to the notification.
        if (ActivityStack.getInstance().getCurrentActivity() != null) {
            Dialog mDialog = DialogUtils.newViewSingleButtonDialog(ActivityStack.getInstance()
                    .getCurrentActivity(), view, mRightText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, UpdateManager.class);
                    // Once the listener is cleared, downLoadListener no longer forwards progress
                    // to the dialog. It drops progress entirely while mVersionData is forced.
                    mProgressChangeListener = null;
                    // Pauses the download, then leaves the app.
                    mUpgradeManager.pauseDownload();
                    ActivityStack.getInstance().exitApp();
                }
            });

            // Same back-key handling as the forced dialog: it is not cancelable, and back goes
            // home while the download keeps running.
            mDialog.setCancelable(false);
            mDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        goHome();
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * 更新时按下返回键处理
     */
    private void goHome() {
        // 后退到模拟的home
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Starts the home screen as a new task, so the app moves behind it while the dialog stays.
        // It relies on getCurrentActivity being non-null when the key arrives.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        ActivityStack.getInstance().getCurrentActivity().startActivity(intent);
    }

    /**
     * 版本检测回调接口
     */
    VersionCallback mGetVersionListener = new VersionCallback() {

        @Override
        public void onError(int code) {
            // The error code is passed in arg1 and turned into a toast on the handler's thread.
            // When mShouldNotice is false, the failure is silent.
            if (mShouldNotice) {
                Message msg = mUpdateHandler.obtainMessage(MSG_GET_VERSION_ERROR);
                msg.arg1 = code;
                msg.sendToTarget();
            }
        }

        @Override
        public void onNoUpdate() {
            if (mShouldNotice) {
                mUpdateHandler.obtainMessage(MSG_NO_NEWVERSION).sendToTarget();
            }
        }

        @Override
        public void onSuccess(VersionData vd) {
            // Stored before the dialogs so that download callbacks can later tell whether this
            // version is forced and what to install.
            mVersionData = vd;
            // Recorded on every successful check, even when the dialog below is suppressed.
            setLastNotifyTime();

            //预置机（无渠道号）首次检测不弹更新提示
            boolean isNeedUpdate = true;
            // A device whose channel is the empty string skips the dialog on its first successful
            // check: the flag reads false and is set to true, so the next check shows the dialog.
            // A null channel, from missing meta-data, does not equal the empty string, so such a
            // device always gets the dialog.
            if("".equals(getUmengChannel())){
                isNeedUpdate = SecurePrefs.getBoolean2(XApplication.getContext(), PRE_KEY_YU_ZHI_NEED_UPDATE, false);
                if(!isNeedUpdate){// 记录下来，下次检测时提示
                    SecurePrefs.putBoolean(XApplication.getContext(), PRE_KEY_YU_ZHI_NEED_UPDATE, true);
                }
            }


            if(isNeedUpdate) {
                if (!vd.isForceUpgrade()) {
                    UpdateManager.this.showNomalUpdateDlg(vd);// 显示可选升级
                } else {
                    UpdateManager.this.showForeUpdateDialog(vd);// 显示强制升级
                }
            }
        }
    };

    /**
     * 文件下载回调接口
     */
     private DownloadCallback downLoadListener = new DownloadCallback() {

        @Override
        public void onFinish() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onProgress(int progress) {
            // With the progress dialog listening, the percent is sent in arg1 as
            // MSG_UPDATE_PROGRESS. Otherwise an optional update posts it boxed in obj as
            // MSG_DOWNLOAD_PROGRESS for the notification, and a forced update without a listener
            // drops it.
            if (mProgressChangeListener != null) {
                // 更新下载进度
                Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                msg.arg1 = progress;
                msg.sendToTarget();
            } else {
                if (mVersionData != null && !mVersionData.isForceUpgrade()) {
                    Message message = mUpdateHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
                    message.obj = progress;
                    mUpdateHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // Posted regardless of mShouldNotice, so every download failure shows a toast and
            // clears notification 3.
            Message msg = mUpdateHandler.obtainMessage(MSG_DOWNLOAD_ERROR);
            msg.arg1 = errorCode;
            msg.sendToTarget();
        }

        @Override
        public void onStart() {
            // The notification appears only for optional updates; forced ones show their progress
            // in the dialog.
            if (mVersionData != null && !mVersionData.isForceUpgrade()) {
                mUpdateHandler.sendEmptyMessage(MSG_START_NOTIFICATION);
            }
        }

        @Override
        public void onSuccess(String filename) {
            // 下载完成后自动安装
            if (mVersionData != null) {
                // Installs the stored mVersionData; the completion message is posted afterwards to
                // remove notification 3.
                installApk(mVersionData);
            } else {
                NeoLog.error("UpgradeDemo", "error mVersionData == null");
            }
            mUpdateHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
        }
    };

    /**
     * 进度变化接口
     */
    interface ProgressListener {
        /**
         * Receives the download percent forwarded by mUpdateHandler.
         */
        void onProgress(int curProgress);
    }

    /**
     * handler机制控制ui
     */
    private Handler mUpdateHandler = new Handler() {
        // The Handler is created with the no-argument constructor, so it runs messages on the
        // looper of the thread that first initializes the enum. Toasts, dialog progress and
        // notification changes all happen there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_VERSION_ERROR: {
                    // Check error codes listed here get their own message; any other code shows
                    // unknow_error.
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
                }
                case MSG_DOWNLOAD_ERROR:
                    switch (msg.arg1) {
                        case 1000:
                            ToastUtil.showToast(R.string.update_error_1000);
                            break;
                        case 1001:
                            ToastUtil.showToast(R.string.update_error_1001);
                            break;
                        case 1002:
                            ToastUtil.showToast(R.string.update_error_1002);
                            break;
                        case 1003:
                            ToastUtil.showToast(R.string.update_error_1003);
                            break;
                        case 1004:
                            ToastUtil.showToast(R.string.update_error_1004);
                            break;
                        case 1005:
                            ToastUtil.showToast(R.string.update_error_1005);
                            break;
                        case 1006:
                            ToastUtil.showToast(R.string.update_error_1006);
                            break;
                        case 1007:
                            ToastUtil.showToast(R.string.update_error_1007);
                            break;
                        case 1008:
                            ToastUtil.showToast(R.string.file_system_error);
                            break;
                        case 2004:
                            ToastUtil.showToast(R.string.update_error_2004);
                            break;
                        case 2005:
                            ToastUtil.showToast(R.string.update_error_2005);
                            break;
                        default:
                            ToastUtil.showToast(R.string.unknow_error);
                            break;
                    }

                    // Id 3 matches the id used by MSG_START_NOTIFICATION and updateNotification,
                    // so this clears the download notification.
                    if(mNotificationManager!=null){
                        mNotificationManager.cancel(3);
                    }


                    break;
                case MSG_NO_NEWVERSION:
                    ToastUtil.showToast(R.string.no_need_upgrade);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Rechecked because the cancel button may clear the listener between posting
                    // and handling.
                    if (mProgressChangeListener != null) {
                        mProgressChangeListener.onProgress(msg.arg1);
                    }
                    break;
                case MSG_START_NOTIFICATION:
                    if (mNotificationManager != null) {
                        // Posts the notification built in initNotification, which shows no
                        // progress yet.
                        mNotificationManager.notify(3, mNotification);
                    }
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    if (msg.obj != null) {
                        // obj holds the Integer boxed by downLoadListener; the cast unboxes it.
                        int curProgress = (int) msg.obj;
                        updateNotification(curProgress);
                    }
                    break;
                case MSG_DOWNLOAD_COMPLETE:
                    if(mNotificationManager!=null){
                        mNotificationManager.cancel(3);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initNotification() {
        // Needs mNubiaUpdateConfiguration from buildConfiguration, whose description, channel and
        // icon it reads.
        mNotificationManager = (NotificationManager) XApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bitmap = null;

        try {
            // The app icon is taken as a bitmap for the large icon. If the package is not found,
            // bitmap stays null and no large icon is set.
            bitmap =  ((BitmapDrawable)XApplication.getContext().getPackageManager().getApplicationIcon(XApplication.getContext().getPackageName())).getBitmap();
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        String contentTitle = mNubiaUpdateConfiguration.getUpdateDescription();
        // Android O and later need a channel, so one is created and the builder is bound to the
        // updateApkId channel; older versions use the compat builder. updateNotification repeats
        // this SDK test, so it always uses the builder created here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannels.createUpdateChannel();
            builder = new Notification.Builder(XApplication.getContext(), "updateApkId");
            builder.setSmallIcon(mNubiaUpdateConfiguration.getNotifyMode());
            if (bitmap != null && !bitmap.isRecycled()) {
                builder.setLargeIcon(bitmap);
            }
            //设置通知自动取消
            builder.setAutoCancel(true);

            // Falls back to the channel name when the description is empty; with
            // buildConfiguration both are the app name.
            if (!TextUtils.isEmpty(contentTitle)) {
                builder.setContentTitle(contentTitle);
            } else {
                builder.setContentTitle(mNubiaUpdateConfiguration.getChannel());
            }
            builder.setWhen(System.currentTimeMillis());
            Bundle bundle = new Bundle();
            bundle.putString("nubiaSort", "Transmitting");
            builder.setExtras(bundle);
            builder.setSortKey("10");
            mNotification = builder.build();
        } else {
            mNotificationBuilder = new NotificationCompat.Builder(XApplication.getContext());

            mNotificationBuilder.setSound(null);
            mNotificationBuilder.setSmallIcon(mNubiaUpdateConfiguration.getNotifyMode());
            if (bitmap != null && !bitmap.isRecycled()) {
                mNotificationBuilder.setLargeIcon(bitmap);
            }


            //设置通知自动取消
            mNotificationBuilder.setAutoCancel(true);

            if(!TextUtils.isEmpty(contentTitle)){
                mNotificationBuilder.setContentTitle(contentTitle);
            }else {
                mNotificationBuilder.setContentTitle(mNubiaUpdateConfiguration.getChannel());
            }
            mNotificationBuilder.setWhen(System.currentTimeMillis());
            // Sort key and group are set only from Lollipop onward on this pre-O path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotificationBuilder.setSortKey("10");
                mNotificationBuilder.setGroup("Transmitting");
            }
            mNotification = mNotificationBuilder.build();
        }
    }

    /**
     * Progress has a fixed maximum of 100, so 42 draws the bar at 42 of 100 with the text 42%, and
     * the rebuilt notification replaces the one under id 3. The builders and manager exist only
     * after init.
     */
    public void updateNotification(int progress) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setContentText(progress + "%");
            builder.setProgress(100, progress, false);
            builder.setWhen(System.currentTimeMillis());
            mNotification = builder.build();
        } else {
            mNotificationBuilder.setContentText(progress + "%");
            mNotificationBuilder.setProgress(100, progress, false);
            mNotificationBuilder.setWhen(System.currentTimeMillis());
            mNotification = mNotificationBuilder.build();
        }

        mNotificationManager.notify(3, mNotification);
    }

    public void setVersionData(VersionData mVersionData) {
        // A null argument is ignored, so the previously stored version stays.
        if (mVersionData != null) {
            this.mVersionData = mVersionData;
        }
    }

    /**
     * 记录最后一次提示新版本的时间
     */
    public void setLastNotifyTime() {
        // Stores the current time so that shouldCheckNewVersion can enforce a one-day gap.
        SecurePrefs.putLong(XApplication.getContext(), LAST_NOTIFY_TIME, System.currentTimeMillis());
    }

    /**
     * 距离上次提示新版本是否已满一天
     *
     * @return true 需要重新检查版本更新
     */
    public boolean shouldCheckNewVersion() {
        // The default of 0 makes the very first call return true.
        long lastNotifyTime = SecurePrefs.getLong2(XApplication.getContext(), LAST_NOTIFY_TIME, 0);
        long currentTime = System.currentTimeMillis();
        // One day is 24*60*60*1000 = 86,400,000 ms, and the long suffix keeps the product long.
        // For example, a last notify 23 hours ago gives 82,800,000, which is below the limit, so
        // the result is false.
        return (currentTime - lastNotifyTime) >= 24 * 60 * 60 * 1000L;
    }

    /**
     * 获取本机渠道号
     */
    private String getUmengChannel() {
        String umeng_channel = "";
    try {
        android.content.pm.ApplicationInfo info = XApplication.getContext().getPackageManager().getApplicationInfo(XApplication.getContext().getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
        // Reads the UMENG_CHANNEL entry of the application meta-data. A missing package leaves the
        // empty string, which onSuccess treats as a device without a channel.
        umeng_channel = info.metaData.getString("UMENG_CHANNEL");//UMENG_CHANNEL
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
        return umeng_channel;
    }
}
