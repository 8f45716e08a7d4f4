/*
 * A single shared broadcast receiver that passes package installs, network changes and the app's
 * own download actions on to DownloadManager. register attaches it under three filters, each at
 * most once, using a static filter field as the marker that it is registered. unregister clears
 * all three markers and detaches the receiver. onReceive moves each broadcast to a background
 * scheduler, finds the task named by the "download_url" extra and dispatches on the action.
 * Several registered actions do nothing beyond the debug log.
 */
package com.zendalia.ssp.base.core.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * 下载广播接收器
 */
public class DownloadReceiver extends BroadcastReceiver {

    /**
     * A non-null filter means that filter's registration has been made, so register skips it;
     * unregister resets all three so the next register call redoes them.
     */
    private static IntentFilter packageFilter, actionFilter, connectivityFilter;

    /**
     * One instance serves every filter, so a single unregisterReceiver call removes all three
     * registrations at once.
     */
    private static DownloadReceiver INSTANCE = new DownloadReceiver();

    /**
     * 注册广播接收器
     */
    public static synchronized void register(final Context context) {

        try {

            if (packageFilter == null) {
                packageFilter = new IntentFilter();
                // PACKAGE_ADDED broadcasts carry a package: URI as their data, and a filter with
                // no data scheme would not match them.
                packageFilter.addDataScheme("package");
                packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
                context.registerReceiver(INSTANCE, packageFilter);
            }

            if (actionFilter == null) {
                actionFilter = new IntentFilter();
                actionFilter.addAction("com.ssp.download.action.ACTION_DOWNLOAD_PAUSE");
                actionFilter.addAction("com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE");
                actionFilter.addAction("com.ssp.download.action.ACTION_DOWNLOAD_INSTALL");
                actionFilter.addAction("com.ssp.download.action.ACTION_DOWNLOAD_OPEN");
                actionFilter.addAction("com.ssp.download.action.ACTION_CANCEL_DOWNLOAD");
                actionFilter.addAction("com.ssp.download.action.ACTION_ERROR_DOWNLOAD");
                actionFilter.addAction("com.ssp.download.action.BEGIN_DOWNLOAD");
                actionFilter.addAction("com.ssp.download.action.DOWNLOAD_COMPLETE");
                actionFilter.addAction("com.ssp.download.action.INSTALL_COMPLETE");
                actionFilter.addAction("com.ssp.download.action.OPEN_APP");
                actionFilter.addAction("com.ssp.download.action.CANCEL_DOWNLOAD");
                // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering
                // these in-app actions. Older versions instead require the sender to hold a
                // permission built from this app's package name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(INSTANCE, actionFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(INSTANCE, actionFilter,
                            context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            }

            if (connectivityFilter == null) {
                connectivityFilter = new IntentFilter();
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(INSTANCE, connectivityFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从系统中解绑接收器
     */
    public static synchronized void unregister(Context context) {
        // The fields are cleared before unregisterReceiver, which throws IllegalArgumentException
        // for a receiver that is not registered. Even then, the next register call rebuilds and
        // registers every filter.
        try {
            if (packageFilter != null) {
                packageFilter = null;
            }
            if (actionFilter != null) {
                actionFilter = null;
            }
            if (connectivityFilter != null) {
                connectivityFilter = null;
            }
            context.unregisterReceiver(INSTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The dispatch runs on a background scheduler rather than the main thread. The final
        // context and intent are captured for that later run.
        TaskScheduler2.getBackgroundScheduler().execute(new Runnable() {
            @Override
            public void run() {
                WeakReference<Context> ref = new WeakReference<Context>(context);
                final String action = intent.getAction();
                String downloadUrl = intent.getStringExtra("download_url");
                // The task is looked up before the switch for every action, but only pause,
                // continue, install, cancel and error use it.
                DownloadItem task = DownloadManager.getInstance(ref).findTaskByUrl(downloadUrl);
                // A switch on a String dereferences it, so an intent without an action fails here.
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:// 包安装
                        // For data "package:com.example.app" this yields "com.example.app".
                        String packageName = intent.getData().getSchemeSpecificPart();
                        DownloadManager.getInstance(ref).onPackageInstalled(packageName);
                        break;
                    case "com.ssp.download.action.ACTION_DOWNLOAD_PAUSE":// 任务暂停通知
                        DownloadManager.getInstance(ref).pauseTask(task);
                        break;
                    case "com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE":// 任务继续下载通知
                        DownloadManager.getInstance(ref).startDownloadTask(task);
                        break;
                    case "com.ssp.download.action.ACTION_DOWNLOAD_INSTALL":// 任务安装通知
                        DownloadManager.getInstance(ref).installApk(task);
                        break;
                    case "com.ssp.download.action.ACTION_DOWNLOAD_OPEN":// 任务打开通知
                        String appPackName = intent.getStringExtra("package_name");
                        // The id is -1 when the sender added no "notification_id" extra.
                        int notificationId = intent.getIntExtra("notification_id", -1);
                        DownloadManager.getInstance(ref).launchApp(appPackName, notificationId);
                        break;
                    case "com.ssp.download.action.ACTION_CANCEL_DOWNLOAD":// 任务删除通知
                        DownloadManager.getInstance(ref).cancelTask(task);
                        break;
                    case "com.ssp.download.action.ACTION_ERROR_DOWNLOAD":// 任务出错通知
                        // An error is handled exactly like a user cancel, by cancelling the task.
                        DownloadManager.getInstance(ref).cancelTask(task);
                        break;
                    // These actions are registered in actionFilter but only reach the log below.
                    case "com.ssp.download.action.BEGIN_DOWNLOAD":
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION: {
                        // Any connectivity broadcast, whether the network came up or went down,
                        // asks the manager to resume tasks.
                        DownloadManager.getInstance(ref).resumeTasks(true);
                    }
                    break;
                    case "com.ssp.download.action.DOWNLOAD_COMPLETE":
                        break;
                    case "com.ssp.download.action.INSTALL_COMPLETE":
                        break;
                    case "com.ssp.download.action.OPEN_APP":
                        break;
                    case "com.ssp.download.action.CANCEL_DOWNLOAD":
                        break;
                    default:
                        break;
                }

                // Every action is logged, including the ones that did nothing.
                Logger.debug("DownloadReceiver Action   :  " + action);
            }
        });
    }
}
