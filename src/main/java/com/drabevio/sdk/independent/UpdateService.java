/*
 * Downloads an app update in the background and then installs it, running as an Android service.
 * Callers queue an UpdateTask through enqueue, which starts the service. onStartCommand keeps only
 * the newest queued task, cancels older downloads and copies the task's settings into fields. With
 * patch updates on, a background request first reports the installed APK's MD5 and may swap in a
 * patch URL; otherwise the download starts at once. Download callbacks become handler messages on
 * the main thread, which update the notification, rebuild and verify a patched APK, then broadcast
 * or open the installer and stop the service.
 */
package com.drabevio.sdk.independent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.drabevio.sdk.util.Bsdiff;
import com.drabevio.sdk.util.DownloadManager;
import com.drabevio.sdk.util.HttpUtil;
import com.drabevio.sdk.util.PathProvider;
import com.drabevio.sdk.util.RequestException;
import com.drabevio.sdk.util.UpdateSettings;

import cn.dradaria.neoshare.R;
import cn.dradaria.upgrade.util.Md5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载Apk的后台服务
 */
public class UpdateService extends Service {

    /**
     * Static, so it is shared by every service instance. enqueue adds to it, onStartCommand trims
     * it to one task, and the handler removes that task when the download fails or finishes.
     */
    private final static LinkedList<UpdateTask> pendingTasks = new LinkedList<UpdateTask>();

    private Context context;
    private String downloadUrl;
    private String downloadPath;
    private String packageName;
    private String apkName;
    private String versionName;
    private String releaseNotes;
    private int versionCode;
    /**
     * Volatile because the listener writes it and startDownload reads it again to resend the last
     * percentage when it re-attaches to a running download.
     */
    private volatile int progress = 0;
    /**
     * Counts onProgress calls, so only every fifteenth call updates the notification.
     */
    private int progressCounter = 0;

    private boolean showNotification;
    private boolean broadcastOnComplete;

    /**
     * Set by parseUpdateResponse; it decides where the download is saved and whether completion
     * rebuilds the APK from a patch.
     */
    private boolean usePatch = false;

    private PackageManager packageManager;

    private File apkFile;
    private PathProvider pathProvider;

    private UpdateCheckTask checkTask;

    /**
     * Expected MD5 of the rebuilt APK, taken from the server's response in patch mode only.
     */
    private String serverChecksum = null;

    private Notification notification;
    private NotificationManager notificationManager;
    private Drawable icon;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        packageManager = context.getPackageManager();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is queued, so nothing is started.
        if (pendingTasks.size() <= 0) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Polling from the head leaves only the most recently added task. For a queue of A, B, C,
        // the downloads of A and B are cancelled and C remains.
        while (pendingTasks.size() > 1){
            UpdateTask task = pendingTasks.poll();//取出并删除队首
            DownloadManager.INSTANCE.cancelDownload(task.getDownloadUrl(),task.getDownloadPath());
        }
        // Peek rather than poll, so the task stays queued until the handler removes it on failure
        // or completion.
        UpdateTask task = pendingTasks.peek();//仅仅取出不删除
        downloadUrl = task.getDownloadUrl();
        downloadPath = task.getDownloadPath();
        packageName = task.getPackageName();
        apkName = task.getVersionInfo().getApkName();
        versionName = task.getVersionInfo().getVersionName();
        releaseNotes = task.getVersionInfo().getReleaseNotes();
        versionCode = task.getVersionCode();
        showNotification = task.isShowNotification();
        broadcastOnComplete = task.isBroadcastOnComplete();
        Log.e("UpdateService", "------------------------>onStartCommand mDownloadApkUrl: " + downloadUrl);

        // If the package is not found, icon keeps its earlier value, possibly null, and the
        // notification is shown without an image.
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        pathProvider = PathProvider.getInstance(context);
        // With no path given, the APK goes into the version's download directory under apkName.
        if (TextUtils.isEmpty(downloadPath)) {
            downloadPath = pathProvider.getDownloadDir(versionName) + apkName;
        }
        // In patch mode the download starts from UpdateCheckTask.onPostExecute, after the check
        // request returns.
        if (UpdateSettings.isPatchUpdateEnabled()) {
            checkTask = new UpdateCheckTask();
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    UpdateSettings.getUpdateCheckUrl());
        } else {
            startDownload(downloadPath);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * If an equal task is already queued, only its notification and broadcast options are updated,
     * so the queue holds no duplicate. The service is started on every call, so onStartCommand
     * runs each time.
     */
    public static void enqueue(Context context, UpdateTask task) {
        int index = pendingTasks.indexOf(task);
        if (index==-1){
            pendingTasks.add(task);
        } else {
            UpdateTask pendingTask = pendingTasks.get(index);
            pendingTask.getOptions().showNotification = task.isShowNotification();
            pendingTask.getOptions().broadcastOnComplete = task.isBroadcastOnComplete();
        }
        Intent service = new Intent(context, UpdateService.class);
        Log.e("UpdateService", "--------------------------->start UpdateApkService");
        context.startService(service);
    }


    private final class UpdateCheckTask extends AsyncTask<String, Void, String> {
        private UpdateCheckTask() {
        }

        protected String doInBackground(String... args) {
            return requestUpdateInfo(args);
        }

        /**
         * Runs on the main thread. A patch is saved as update.patch in the version directory,
         * while downloadPath stays the target for the rebuilt APK.
         */
        protected void onPostExecute(String result) {
            String path = null;
            if(usePatch){
                path = pathProvider.getDownloadDir(versionName)+"update.patch";
            } else {
                path = downloadPath;
            }
            startDownload(path);
        }

        /**
         * Posts the package name, version code and lowercase MD5 of this app's own installed APK.
         * It returns downloadUrl, which is replaced only when the response yields a non-empty URL.
         * A failed request or an empty answer therefore falls back to the task's original URL.
         */
        private String requestUpdateInfo(String... args) {
            new HttpUtil();
            String result = null;
            try {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("package", packageName));
                params.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
                params.add(new BasicNameValuePair("check_sum", Md5Util.getFileMd5(packageManager.getApplicationInfo(context.getPackageName(), 0).sourceDir).toLowerCase()));
                Log.e("UpdateService", "-------------------->mPackageName:" + packageName);
                Log.e("UpdateService", "-------------------->version_code:" + String.valueOf(versionCode));
                Log.e("UpdateService", "-------------------->check_sum:" + Md5Util.getFileMd5(packageManager.getApplicationInfo(context.getPackageName(), 0).sourceDir).toLowerCase());

                result = HttpUtil.post(args[0], params);
                Log.e("UpdateService", "---------------->result:" + result);
                String downloadApkUrl = parseUpdateResponse(result);
                Log.e("UpdateService", "---------------->downloadApkUrl:" + downloadApkUrl);
                if (!TextUtils.isEmpty(downloadApkUrl)) {
                    downloadUrl = downloadApkUrl;
                }
            } catch (RequestException e) {
                e.printStackTrace();
                Log.e("UpdateService", "--------->exception info: " + e.toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return downloadUrl;
        }
    }

    /**
     * If DownloadManager is already fetching this URL to this path, the listener is not added
     * again; only the notification is re-shown with the last known progress.
     */
    private void startDownload(final String downloadPath) {
        Log.e("UpdateService", "--------------------->startDownload mDownloadApkUrl: " + downloadUrl);
        Log.e("UpdateService", "--------------------->startDownload downloadPath: " + downloadPath);
        if (DownloadManager.INSTANCE.isDownloading(downloadUrl,downloadPath)) {
            if (showNotification) {
                showDownloadNotification();
                handler.obtainMessage(2, progress).sendToTarget();
            }
        } else {
            final File apkFile = new File(downloadPath);
            // Removes any file left at the path before a fresh download writes it.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            DownloadManager.INSTANCE.addListener(downloadListener);
            DownloadManager.INSTANCE.download(downloadUrl,downloadPath);
            if (showNotification) {
                showDownloadNotification();
            }
        }
    }

    /**
     * Id 3 is used for every later update and cancel of this notification.
     */
    private void showDownloadNotification() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.upgrade_download_notification_icon,
                null, System.currentTimeMillis());
        notification.icon = R.drawable.upgrade_download_notification_icon;
        notification.tickerText = versionName + context.getString(R.string.update_version_doing);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentView = new RemoteViews(packageName,
                R.layout.download_notification_layout);
        notification.contentView.setTextViewText(R.id.download_apk_name,
                apkName);
        if (icon != null) {
            notification.contentView.setImageViewBitmap(R.id.download_noti_image,
                    drawableToBitmap(icon));
        }

        notificationManager.notify(3, notification);
    }

    /**
     * A BitmapDrawable gives its own bitmap. Any other drawable is drawn onto an ARGB_8888 bitmap
     * at its intrinsic size, clamped to at least 1x1, because drawables without a size report -1.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 解析服务器返回的更新请求结果
     */
    private String parseUpdateResponse(String result) {
        // An empty result returns null, so the caller keeps its current URL.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        String apk_url = null;
        try {
            JSONObject json = new JSONObject(result);
            // When "updated" is false, null is returned. A non-empty patch_url selects patch mode
            // along with its checksum_new; otherwise apk_url is a full APK. A missing key or
            // malformed JSON is caught and logged, and apk_url keeps whatever it held at that
            // point.
            if (json.getBoolean("updated")) {
                String patchUrl = json.getString("patch_url");
                if (!TextUtils.isEmpty(patchUrl)) {
                    apk_url = patchUrl;
                    usePatch = true;
                    serverChecksum = json.getString("checksum_new");
                } else {
                    apk_url = json.getString("apk_url");
                    usePatch = false;
                    serverChecksum = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apk_url;
    }

    /**
     * Each callback only posts a message, so notification and service work happen on the handler's
     * thread: 2 is progress, 3 is failure and 4 is completion.
     */
    private DownloadManager.DownloadListener2 downloadListener = new DownloadManager.DownloadListener2() {
        @Override
        public void onStart() {
            Log.e("UpdateService", "--------------> onStart");
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onProgress(float progress2) {
            if (showNotification) {
                progressCounter++;
                if(progressCounter == 15){
                    // progress2 is treated as a fraction from 0 to 1, so 0.42 becomes 42 on a bar
                    // whose maximum is 100.
                    progress = (int) (progress2 * 100);
                    Message msg = handler.obtainMessage(2, progress);
                    Log.e("UpdateService", "--------------> onProgress progress: " + progress);
                    msg.sendToTarget();
                    progressCounter = 0;
                }
            }
        }

        @Override
        public void onFailed() {
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onComplete() {
            Log.e("UpdateService", "--------------> onComplete");
            handler.sendEmptyMessage(4);
        }
    };

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the service.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (showNotification && notification != null) {
                        // This local value shadows the field and comes from the message's payload.
                        int progress = (Integer) msg.obj;
                        notification.contentView.setTextViewText(
                                R.id.download_noti_text,
                                progress + "%");
                        notification.contentView.setProgressBar(
                                R.id.download_noti_progressbar, 100,
                                progress, false);
                        notificationManager.notify(3, notification);
                    }
                    break;
                // Failure path: remove the notification, tell the user, unregister the listener,
                // drop the finished task and stop.
                case 3:
                    if (notificationManager != null) {
                        notificationManager.cancel(3);
                    }
                    Toast.makeText(context,
                            R.string.download_apk_exception,
                            Toast.LENGTH_SHORT).show();
                    DownloadManager.INSTANCE.removeListener(downloadListener);
                    // Guarded because the queue may already be empty.
                    if(pendingTasks.size()>0){
                        pendingTasks.poll();//取出并删除队首
                    }
                    UpdateService.this.stopSelf();
                    break;
                // Completion path: the listener is removed first so no further callbacks arrive
                // for this download.
                case 4:
                    DownloadManager.INSTANCE.removeListener(downloadListener);

                    Log.e("UpdateService", "-------------------->DOWNLOAD success");
                    if(pendingTasks.size()>0){
                        pendingTasks.poll();//取出并删除队首
                    }

                    if (showNotification && notification != null) {
                        notification.contentView.setTextViewText(R.id.download_noti_text,
                                "100%");
                        notification.contentView.setProgressBar(
                                R.id.download_noti_progressbar, 100, 100,
                                false);
                        // The notification shows 100% and is then removed right away.
                        notificationManager.notify(3, notification);
                        notificationManager.cancel(3);
                    }

                    // Rebuilds the full APK at downloadPath from the installed app's sourceDir and
                    // the downloaded patch. Exceptions are only logged, leaving the MD5 check
                    // below to decide whether the result is used.
                    if (UpdateSettings.isPatchUpdateEnabled() && usePatch) {
                        try {
                            String originPath = packageManager
                                    .getApplicationInfo(context.getPackageName(), 0).sourceDir;
                            Bsdiff bsdiff = new Bsdiff();
                            Log.e("UpdateService", "-------------------->applyPathToOldApk originPath: " + originPath);
                            Log.e("UpdateService", "-------------------->applyPathToOldApk patchPath: " + pathProvider.getDownloadDir(versionName) + "update.patch");
                            Log.e("UpdateService", "-------------------->applyPathToOldApk newPath: " + downloadPath);
                            bsdiff.applyPatchToOldApk(originPath, downloadPath, pathProvider.getDownloadDir(versionName) + "update.patch");
                        } catch (Exception e) {
                            Log.e("UpdateService", "-------------------->exception e: " + e.toString());
                            e.printStackTrace();
                        }

                        Log.e("UpdateService", "-------------------->applyPathToOldApk client sum:" + Md5Util.getFileMd5(downloadPath).toLowerCase());
                        Log.e("UpdateService", "-------------------->applyPathToOldApk server sum:" + serverChecksum);

                        // On a checksum mismatch the service stops without broadcasting or
                        // installing. The task has already been removed from the queue above.
                        if (Md5Util.getFileMd5(downloadPath).toLowerCase().compareToIgnoreCase(serverChecksum) != 0) {
                            if (notificationManager != null) {
                                notificationManager.cancel(3);
                            }
                            Toast.makeText(context,
                                    context.getString(R.string.upgrade_error), Toast.LENGTH_SHORT).show();
                            UpdateService.this.stopSelf();
                            break;
                        }
                    }

                    // When broadcasting, only the "download_complete" action is sent, with no
                    // extras, so the receiver must find the APK itself. Otherwise the system
                    // package installer is opened directly.
                    if (broadcastOnComplete) {
                        Log.e("UpdateService", "--------------------->sendDownloadCompleteBroadcast");
                        Intent intent = new Intent();
                        intent.setAction("download_complete");
                        context.sendBroadcast(intent);
                    } else {
                        Log.e("UpdateService", "-------------------->installApk mDownloadApkPath: " + downloadPath);
                        apkFile = new File(downloadPath);
                        // If the file is missing, no installer is opened, but the service still
                        // stops below.
                        if (apkFile.exists()) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Needed because the activity is started from a Service context, which
                            // has no task of its own.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setDataAndType(Uri.fromFile(apkFile),
                                    "application/vnd.android.package-archive");
                            startActivity(i);
                        }
                    }
                    UpdateService.this.stopSelf();
                    break;
            }
        }
    };
}
