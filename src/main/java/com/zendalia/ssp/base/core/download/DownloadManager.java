/*
 * Keeps a single, persisted list of APK download tasks and moves each one through numbered states:
 * queued, downloading, paused, waiting, finished, installed, cancelled and error. Callers obtain
 * the manager through getInstance, which must be given a live context first, because construction
 * reads the task list from DownloadDatabase and immediately resumes it. startDownload or
 * resumeTasks lead to startDownloadTask, whose DownloadTask callbacks drive installApk,
 * updateNotification, database updates and tracker reports. onPackageInstalled and
 * openDownloadedApp close the cycle by opening the app or a deep link, then deleting the task.
 * Every path shares contextRef, downloadTasks and the builder cached on each item.
 */
package com.zendalia.ssp.base.core.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.callback.TaskCallback;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.download.database.DownloadDatabase;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DownloadManager {

    /**
     * Set to true by installApk just before it launches the installer; nothing in this class ever
     * resets it.
     */
    public static boolean isInstalling = false;

    /**
     * Held weakly and replaced on every getInstance call. Each get() can return null once the
     * context is collected, and many methods here dereference it directly.
     */
    protected static WeakReference<Context> contextRef;

    /**
     * Created lazily inside the synchronized getInstance, so only one manager ever exists.
     */
    private static DownloadManager instance;

    /**
     * In-memory mirror of the database rows. Items are matched by indexOf (DownloadItem.equals),
     * by download URL or by package name, and are removed whenever a task is opened or cancelled.
     */
    private ArrayList<DownloadItem> downloadTasks;

    /**
     * Used only in updateNotification, on a value already cast to int, so the formatted text is a
     * whole number that Integer.parseInt can read back.
     */
    private DecimalFormat progressFormat;

    private DownloadManager() {
        downloadTasks = new ArrayList<DownloadItem>();
        progressFormat = new DecimalFormat("#0.##");
        // Replaces the empty list with the persisted tasks. This only works because getInstance
        // stores contextRef before calling the constructor.
        downloadTasks = DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).loadDownloadInfos();
        // Runs with isClick false, so tasks left in states 1 or 2 from an earlier run are not
        // skipped but go through the WiFi check.
        resumeTasks(false);
    }

    /**
     * Every call overwrites the shared context reference, even when the instance already exists,
     * so later calls use the most recently supplied context.
     */
    public static synchronized DownloadManager getInstance(WeakReference<Context> context) {
        DownloadManager.contextRef = context;
        if (null == instance) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Walks every task and chooses per state: states 1 and 2 are skipped when isClick is true,
     * otherwise they restart on WiFi. State 5 with a complete file only refreshes its
     * notification. State 6 refreshes only if the package is installed. Every other state restarts
     * on WiFi or drops to state 4 with a "click to start" notification.
     */
    public void resumeTasks(boolean isClick) {
        ConnectivityManager conn = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once before the loop, so every task is judged against the same network snapshot. A
        // null result (no active network) sends every task to state 4.
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        for (final DownloadItem item : downloadTasks) {
            switch (item.getCurrentState()) {
                case 1:
                case 2:
                    if (isClick) {
                        continue;
                    }
                    break;
                case 5:
                    Logger.warn("下载完成");
                    File f = new File(item.getSavePath());
                    // A file counts as complete only when it exists and its length equals the
                    // stored total size. A size mismatch, such as a partial file, falls through to
                    // a re-download.
                    if (f.exists() && f.length() == item.getCurrentFileSize()) {
                        updateNotification(item);
                        continue;
                    }
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            && networkInfo.isConnected()) {
                        startDownloadTask(item);
                        continue;
                    }
                    item.setCurrentState(4);
                    updateNotification(item);
                    continue;
                case 6:
                    // An installed app gets its "open app" notification. Either way the loop
                    // continues, so a state-6 task is never restarted.
                    if (isAppInstalled(item.getPackageName(contextRef.get()))) {
                        updateNotification(item);
                    }
                    continue;
                default:
                    break;
            }
            // 仅在 WiFi 下自动继续下载，否则置为待开始状态
            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                startDownloadTask(item);
                continue;
            }
            item.setCurrentState(4);
            updateNotification(item);
        }
    }

    /**
     * Hands the work to TaskScheduler2 rather than running it in the caller, and returns before
     * the task has been registered or saved.
     */
    public void startDownload(final DownloadItem item) {
        TaskScheduler2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                prepareDownload(item);
            }
        });
    }

    /**
     * Synchronized on the manager, so two concurrent startDownload calls cannot both add the same
     * item to downloadTasks.
     */
    private synchronized void prepareDownload(DownloadItem item) {
        if (item != null && !TextUtils.isEmpty(item.getDownLoadUrl())) {
            String appPath = IoUtils.getDownloadDir();
            // An empty extra means the file name comes from the URL plus ".apk". Otherwise extra
            // is used as the file name under the download directory.
            if (TextUtils.isEmpty(item.getExtra())) {
                item.setSavePath(appPath + UrlUtils.toFileName(item.getDownLoadUrl()) + ".apk");
            } else {
                item.setSavePath(appPath + item.getExtra());
            }
            // 判断文件夹是否存在，不存在则创建
            boolean isOk = IoUtils.createDir(appPath);
            if (!isOk) {
                Logger.warn("创建目录失败，中断下载任务");
                return;
            }
            // When an equal task already exists, the stored instance is kept, because it carries
            // the persisted state and sizes. Only the tracker URLs, icon, deep link (downloadPath)
            // and net type are refreshed from the new request, and the state is copied only for
            // auto-install items.
            int index = downloadTasks.indexOf(item);
            if (index != -1) {
                // 存在这个下载任务
                // 用传入的任务替换下载管理中的任务，重新赋值监播地址
                DownloadItem itemExist = downloadTasks.get(index);
                itemExist.setClickTracker(item.getClickTracker());
                itemExist.setDownloadedTracker(item.getDownloadedTracker());
                itemExist.setInstalledTracker(item.getInstalledTracker());
                itemExist.setOpenTracker(item.getOpenTracker());
                itemExist.setAppIcon(item.getAppIcon());
                itemExist.setDownloadPath(item.getDownloadPath());
                itemExist.setNetType(item.getNetType());
                if(item.isAutoInstall()){
                    itemExist.setCurrentState(item.getCurrentState());
                }
                // From here on the stored instance is saved and handled, so the caller's object is
                // not the one that changes state.
                item = itemExist;
            } else {
                downloadTasks.add(item);
            }
            try {
                // A failed save is only printed. The task still proceeds in memory and may be lost
                // after a restart.
                DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).saveDownloadInfo(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handleTaskState(item);
        } else {
            Logger.error("downLoadUrl is Empty");
        }

    }

    /**
     * For states 1 and 2 only a toast is shown. A complete state-5 file is installed, while a
     * partial one is downloaded again. State 6 opens the app if it is installed. Any other state
     * starts a new download.
     */
    private void handleTaskState(DownloadItem item) {
        switch (item.getCurrentState()) {
            case 1:
            case 2:
                // 正在下载
                SdkUtils.showToast("正在下载");
                break;
            case 5:
                File f = new File(item.getSavePath());
                if (f.exists() && f.length() == item.getCurrentFileSize()) {
                    SdkUtils.showToast("下载完成");
                    updateNotification(item);
                    installApk(item); //安装App
                } else {
                    startDownloadTask(item);
                }
                break;
            case 6:
                this.updateNotification(item);
                if (isAppInstalled(item.getPackageName(contextRef.get()))) {
                    openDownloadedApp(item);
                }
                break;
            default:
                startDownloadTask(item);
                break;
        }
    }

    /**
     * Returns silently when there is no network at all. Unlike resumeTasks it does not require
     * WiFi.
     */
    public void startDownloadTask(final DownloadItem item) {
        if (item == null || !NetworkUtils.isNetworkAvailable(contextRef.get()))
            return;

        // State 2 is set and shown before the task runs, so the notification immediately reads
        // "waiting to download" even before onStart fires.
        item.setCurrentState(2);
        SdkUtils.showToast("开始下载");

        updateNotification(item);
        DownloadTask task = new DownloadTask(item);
        // The callbacks mix two items. mItem is the object the task reports, while the captured
        // item supplies isAutoInstall and the state tracker.
        task.setListener(new TaskCallback() {

            @Override
            public void onStart(DownloadItem mItem) {
                try {
                    DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).updateDownloadInfo(
                            mItem);
                    updateNotification(mItem);
                    // Each tracker type is sent at most once per stored value, because
                    // reportTracker clears that type in the database after the attempt.
                    reportTracker(mItem, "click_tracker");
                    reportTracker(mItem, "s_downloaded_tracker");
                    if (item.getStateTracker() != null) {
                        item.getStateTracker().onStart(mItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPause(DownloadItem mItem) {
                updateNotification(mItem);
            }

            @Override
            public void onCancel(DownloadItem mItem) {
                try {
                    if (!item.isAutoInstall()) {
                        if (isAppInstalled(mItem.getPackageName(contextRef.get()))) { //如果已经安装了，就唤醒
                            openDownloadedApp(mItem);
                            mItem.setCurrentState(6);
                        } else { // 尝试安装
                            installApk(mItem);
                        }
                    } else { // 尝试安装
                        installApk(mItem);
                    }
                    updateNotification(mItem);
                    DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).updateDownloadInfo(
                            mItem);
                    reportTracker(mItem, "downloaded_tracker");
                    if (item.getStateTracker() != null) {
                        item.getStateTracker().onPause(mItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(DownloadItem mItem) {
                try {
                    updateNotification(mItem);
                    DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).updateDownloadInfo(
                            mItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadItem mItem, int statusCode, String errorString) {
                updateNotification(mItem);
                if (item.getStateTracker() != null) {
                    item.getStateTracker().onError(mItem, statusCode, errorString);
                }
            }

        });
        task.execute();
    }

    /**
     * Linear scan that returns the first task whose URL matches exactly. An empty or null URL
     * returns null without scanning.
     */
    public DownloadItem findTaskByUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            for (DownloadItem item : downloadTasks) {
                if (url.equals(item.getDownLoadUrl())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Uses SdkUtils.getAppContext rather than contextRef, so it works without the weak context.
     */
    private void cancelNotification(int notificationId) {
        NotificationManager manager = (NotificationManager) SdkUtils.getAppContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * Rebuilds the item's notification from its state. The notification id and both PendingIntent
     * request codes are the URL's hashCode, so each URL owns one notification that updates in
     * place. The two broadcasts still differ because their actions differ. Any exception,
     * including a null context, is caught and only printed.
     */
    private synchronized void updateNotification(DownloadItem item) {
        try {
            if (item == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                return;
            Intent downloadIntent = new Intent();
            Intent cancelIntent = new Intent();
            // Percent of downloaded bytes, for example 512 of 2048 gives 25. When the total is 0
            // the ratio is infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0,
            // and the displayed text is clamped to 100% or 0%.
            int progress = Integer.parseInt(progressFormat.format((int) ((double) item.getLocalFileSize()
                    / (double) item.getCurrentFileSize() * 100)));
            // maxProgress is set to 100 only for states 1 to 3. With 0 the bar is hidden for the
            // waiting, finished, installed and error states.
            int maxProgress = 0;
            String contentInfo = "";
            String text = "";
            String ticker = "";
            Logger.info("setNotificationBuilder state:" + item.getCurrentState());
            switch (item.getCurrentState()) {
                case 1:
                    contentInfo = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                    maxProgress = 100;
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_PAUSE");
                    cancelIntent.setAction("com.ssp.download.action.ACTION_CANCEL_DOWNLOAD");
                    text = "点击暂停下载";
                    ticker = "正在下载";
                    break;
                case 2:
                    contentInfo = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                    maxProgress = 100;
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_PAUSE");
                    cancelIntent.setAction("com.ssp.download.action.ACTION_CANCEL_DOWNLOAD");
                    text = "等待下载中";
                    ticker = "等待下载中";
                    break;
                case 3:
                    contentInfo = (progress > 100 ? 100 : (progress < 0 ? 0 : progress)) + "%";
                    maxProgress = 100;
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE");
                    cancelIntent.setAction("com.ssp.download.action.ACTION_CANCEL_DOWNLOAD");
                    text = "点击继续下载";
                    ticker = "暂停下载";
                    break;
                case 4:
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE");
                    cancelIntent.setAction("com.ssp.download.action.ACTION_CANCEL_DOWNLOAD");
                    text = "点击开始下载";
                    ticker = "准备开始下载";
                    break;
                case 5:
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_INSTALL");
                    text = "点击安装";
                    ticker = "下载完成";
                    break;
                case 6:
                    text = "点击打开应用";
                    ticker = "应用安装完成";
                    downloadIntent.setAction("com.ssp.download.action.ACTION_DOWNLOAD_OPEN");
                    downloadIntent.putExtra("package_name", item.getPackageName(contextRef.get()));
                    // Carries the same hashCode id the notification is posted under, so the open
                    // action can be matched to this notification. launchApp cancels it on failure.
                    downloadIntent.putExtra("notification_id",
                            item.getDownLoadUrl().hashCode());
                    break;
                case 8:
                    downloadIntent.setAction("com.ssp.download.action.ACTION_ERROR_DOWNLOAD");
                    // An error notification also cancels the task, which deletes its database row
                    // and removes it from downloadTasks.
                    DownloadManager.getInstance(contextRef).cancelTask(item);
                    text = "下载出错，点击取消下载";
                    ticker = "下载出错";
                    break;
                // States 7 and any unknown value post nothing and leave any existing notification
                // unchanged.
                default:
                    return;
            }
            downloadIntent.putExtra("download_url", item.getDownLoadUrl());
            cancelIntent.putExtra("download_url", item.getDownLoadUrl());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(contextRef.get(), item.getDownLoadUrl()
                    .hashCode(), downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(contextRef.get(),
                    item.getDownLoadUrl().hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder is cached on the item. The ticker time (setWhen) and small icon are set
            // only when it is first created, and later calls just overwrite text, progress,
            // intents and auto-cancel.
            if (item.getBuilder() == null) {
                item.setBuilder(new Notification.Builder(contextRef.get()));
                // Finished, installed, cancelled and error notifications are dismissed when
                // tapped. In-progress ones stay until the state changes.
                if (item.getCurrentState() == 8 || item.getCurrentState() == 7
                        || item.getCurrentState() == 6 || item.getCurrentState() == 5) {
                    item.getBuilder().setAutoCancel(true);
                } else {
                    item.getBuilder().setAutoCancel(false);
                }

                item.getBuilder()
                        .setTicker(ticker)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(item.getName())
                        .setContentText(text)
                        .setContentInfo(contentInfo)
                        .setProgress(maxProgress, progress, false)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(cancelPendingIntent);

            } else {
                if (item.getCurrentState() == 8 || item.getCurrentState() == 7
                        || item.getCurrentState() == 6 || item.getCurrentState() == 5) {
                    item.getBuilder().setAutoCancel(true);
                } else {
                    item.getBuilder().setAutoCancel(false);
                }
                item.getBuilder().setProgress(maxProgress, progress, false).setTicker(ticker)
                        .setContentText(text).setContentIntent(pendingIntent)
                        .setDeleteIntent(cancelPendingIntent).setContentInfo(contentInfo)
                        .setContentTitle(item.getName());
            }

            Notification notification = item.getBuilder().build();
            NotificationManager manager = (NotificationManager) contextRef.get().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.notify(item.getDownLoadUrl().hashCode(), notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否安装了此应用
     *
     * @param packageName 应用的包名
     * @return true 表示已经安装， false 表示没有安装
     */
    public boolean isAppInstalled(String packageName) {
        // Scans the full installed-application list rather than querying one package. An empty
        // name or a collected context yields false.
        boolean installed = false;
        if (TextUtils.isEmpty(packageName)) {
            return installed;
        }
        if (contextRef.get() == null)
            return false;
        // 获取所有已安装程序的包信息
        final PackageManager pm = contextRef.get().getPackageManager();
        List<ApplicationInfo> applicationInfos = pm.getInstalledApplications(0);
        for (ApplicationInfo item : applicationInfos) {
            if (item.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * 获得app版本号
     *
     * @return 版本号，获取失败时为 -1
     */
    public int getVersionCode(String packageName) {
        // Returns -1 for an empty name, a collected context, a package that is not installed, or
        // any other exception.
        int versionCode;
        if (TextUtils.isEmpty(packageName)) {
            versionCode = -1;
            return versionCode;
        }
        if (contextRef.get() == null)
            return -1;
        PackageManager packageManager = contextRef.get().getApplicationContext().getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * Only changes the state field. This method neither persists the change nor refreshes the
     * notification.
     */
    public void pauseTask(DownloadItem item) {
        if (item != null) {
            item.setCurrentState(3);
        }
    }

    /**
     * A missing file restarts the download instead of installing.
     */
    public void installApk(DownloadItem item) {
        Logger.info("installApp");
        if (item != null) {
            try {
                File f = new File(item.getSavePath());
                if (!f.exists()) {
                    startDownloadTask(item);
                } else {
                    isInstalling = true;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Logger.debug("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                    // From Android N a content URI from FileProvider, with the authority "<host
                    // package>.fileProvider" and a read grant, is used. If building or starting it
                    // fails, the intent falls back to a plain file URI and is started below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Logger.debug("install sdk N");
                        try {
                            Uri apkUri = FileProvider.getUriForFile(contextRef.get(), contextRef.get().getPackageName() + ".fileProvider", f);

                            //Granting Temporary Permissions to a URI
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            contextRef.get().startActivity(intent);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                        }

                    } else {
                        Logger.debug("install sdk not N");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                    }

                    contextRef.get().startActivity(intent);
                }
            } catch (Exception e) {
                Logger.warn("自动调起安装界面失败");
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers must pass a non-null name, because equals is called on it. The first task whose
     * resolved package matches is returned.
     */
    private DownloadItem findTaskByPackage(String packageName) {
        for (DownloadItem item : downloadTasks) {
            if (packageName.equals(item.getPackageName(contextRef.get())))
                return item;
        }
        return null;
    }

    /**
     * Handles a newly installed package. An unknown package is recorded as an install without a
     * matching task. A known task moves to state 6, reports the installed tracker and calls the
     * state tracker's onCancel. Non-auto-install tasks then try the stored deep link and fall back
     * to launching the app. Auto-install tasks stop after the notification and trackers.
     */
    public void onPackageInstalled(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                DownloadItem item = findTaskByPackage(packageName);
                if (item == null) {
                    try {
                        DownloadDatabase.getInstance(contextRef.get().getApplicationContext())
                                .saveInstallFailed(getAppLabel(packageName), packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // getAppLabel returns null when the package cannot be found, so the logged
                    // name may read "null".
                    Logger.info(String.format("没有找到AppName : %s 的下载任务", getAppLabel(packageName)));

                } else {
                    // 更新状态、监播
                    item.setCurrentState(6);
                    DownloadManager.getInstance(contextRef).updateNotification(item);
                    reportTracker(item, "installed_tracker");
                    if (item.getStateTracker() != null)
                        item.getStateTracker().onCancel(item);
                    //判断是否有deepLink
                    if (!item.isAutoInstall()) {
                        String deepLink = item.getDownloadPath(); // downloadPath 字段存放 deepLink
                        if (!TextUtils.isEmpty(deepLink)) {
                            try {
                                // Clearing the component and selector and adding BROWSABLE means
                                // the parsed link can only reach activities that accept browsable
                                // intents, not an explicit component named in the URI.
                                Intent intent = Intent.parseUri(deepLink, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setSelector(null);
                                }
                                if (deepLink.startsWith("http")) { // http 链接优先交给指定浏览器打开
                                    // Links starting with "http" are pinned to one particular
                                    // browser package only when it is installed. Otherwise any
                                    // matching handler is used.
                                    if (getInstance(contextRef).isAppInstalled("cn.dradaria.browser")) {
                                        intent.setPackage("cn.dradaria.browser");
                                    }
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // resolveActivity is checked first, so a link with no handler
                                // falls through to openDownloadedApp instead of throwing.
                                ResolveInfo resolveInfo = contextRef.get().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (resolveInfo != null) {
                                    // 延迟启动
                                    try {
                                        // Blocks the calling thread for one second before opening
                                        // the link.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    contextRef.get().startActivity(intent);
                                    Logger.info("DeepLink 2 跳转成功   ：  " + deepLink);
                                    reportTracker(item, "deep_link_tracker");
                                    reportTracker(item, "open_tracker");
                                    // 跳转成功后删除任务
                                    DownloadDatabase.getInstance(
                                            contextRef.get().getApplicationContext())
                                            .deleteDownloadInfo(item);
                                    // After a successful deep link the task is deleted from both
                                    // the database and memory, so openDownloadedApp below is not
                                    // reached.
                                    downloadTasks.remove(item);
                                    if (item.getStateTracker() != null) {
                                        item.getStateTracker().onComplete(item);
                                    }
                                    Logger.info("DeepLink 2 跳转成功   ：  " + deepLink);
                                    return;
                                } else {
                                    Logger.error("DeepLink 2 NotFound  :  " + deepLink);
                                }
                            } catch (ActivityNotFoundException e) {
                                Logger.error("DeepLink 2 NotFound  :  " + deepLink);
                                // 未找到
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                                Logger.error("DeepLink 2 NotFound  :  " + deepLink);

                            }
                        }
                        // Reached when the link is empty, unresolvable or fails to parse.
                        DownloadManager.getInstance(contextRef).openDownloadedApp(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns null when the context is gone or the package is not installed.
     */
    private String getAppLabel(String packageName) {
        String label = null;
        if (contextRef.get() == null)
            return null;
        final PackageManager pm = contextRef.get().getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Uses the package's launch intent. Without one it builds a launcher intent from the first
     * resolved launcher activity. If none exists, next() throws, and the catch cancels the given
     * notification (unless the id is -1) and returns false.
     */
    public boolean launchApp(String packageName, int notificationId) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            // 获取应用的启动 Intent
            final PackageManager pm = contextRef.get().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(packageName);
                List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
                ResolveInfo app = apps.iterator().next();
                if (app != null) {
                    String packageName2 = app.activityInfo.packageName;
                    String className = app.activityInfo.name;
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName(packageName2, className);
                    intent.setComponent(cn);
                }
            }
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contextRef.get().startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            if (notificationId != -1) {
                cancelNotification(notificationId);
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only a successful launch reports the open tracker and removes the task from the database and
     * the list. A failed launch keeps the task so it can be retried.
     */
    private void openDownloadedApp(DownloadItem item) {
        try {
            if (item != null) {
                if (launchApp(item.getPackageName(contextRef.get()), item.getDownLoadUrl().hashCode())) {
                    reportTracker(item, "open_tracker");
                    DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).deleteDownloadInfo(
                            item);
                    downloadTasks.remove(item);
                    if (item.getStateTracker() != null) {
                        item.getStateTracker().onComplete(item);
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("应用启动失败");
            e.printStackTrace();
            Logger.error("应用启动失败");
        }
    }

    /**
     * Marks the item as state 7 and deletes it from storage and memory. Its notification is not
     * cancelled here.
     */
    public void cancelTask(DownloadItem item) {
        if (item != null) {
            item.setCurrentState(7);
            DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).deleteDownloadInfo(item);
            downloadTasks.remove(item);
        }
    }

    /**
     * Maps the tracker type to the item field holding its URL list. Two types read fields whose
     * names differ from the type, as the inline comments note. A non-empty list is reported, and
     * that tracker is then cleared in the database even when reportUrls threw.
     */
    private void reportTracker(DownloadItem item, String trackerType) {
        if (item != null) {
            String urls = "";
            switch (trackerType) {
                case "click_tracker":
                    urls = item.getClickTracker();
                    break;
                case "downloaded_tracker":
                    urls = item.getDownloadedTracker();
                    break;
                case "installed_tracker":
                    urls = item.getInstalledTracker();
                    break;
                case "open_tracker":
                    urls = item.getOpenTracker();
                    break;
                case "deep_link_tracker": // 复用字符串
                    urls = item.getAppIcon();
                    break;
                case "s_downloaded_tracker": // 复用字符串
                    urls = item.getDeepLinkTracker();
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(urls)) {
                try {
                    reportUrls(urls, item.getReserve());
                } catch (Exception e) {
                    Logger.error("发送监播时发生错误");
                    e.printStackTrace();

                }
                if (contextRef.get() != null) {
                    DownloadDatabase.getInstance(contextRef.get().getApplicationContext()).clearTracker(item,
                            trackerType);
                }
            }
        }
    }

    /**
     * Treats the value as bracketed, comma-separated text. "[a,b,a]" becomes the set {a, b}, so
     * duplicates are sent once. Empty text or "[]" is logged and skipped, and strings of two
     * characters or fewer are ignored.
     */
    private void reportUrls(String urls, String reserve) throws Exception {
        if (TextUtils.isEmpty(urls) || "[]".equals(urls)) {
            Logger.info("监播地址为空");
            return;
        }
        int len = urls.length();
        if (len > 2) {
            // Every bracket is removed, not just the outer pair, before splitting on commas.
            urls = urls.replace("[", "").replace("]", "");
            String[] u = urls.split(",");
            HashSet<String> temp = new HashSet<>(Arrays.asList(u));
            TrackManager.getInstance().reportHistory(temp, reserve);
        }
    }
}
