/*
 * Runs one download-and-install upgrade job. start() registers two receivers, creates a progress
 * handler on the calling thread and starts a background work looper. handleIntent() rebuilds the
 * configuration and download request from parcel bytes in the intent extras, then posts message
 * 100 to the work looper. That message either installs a file already valid on disk or starts a
 * download. Download callbacks report to a remote download proxy, and on success they post message
 * 102, which checks the file by MD5 and, for resumable requests, patches the installed APK first.
 * The install and verify paths post message 101, which notifies the listener; destroy() undoes
 * start().
 */
package cn.dradaria.upgrade.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.http.DownloadCallback;
import cn.dradaria.upgrade.http.DownloadController;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.InstallUtil;
import cn.dradaria.upgrade.util.Logger;
import cn.dradaria.upgrade.util.Md5Util;

import com.drabevio.sdk.util.Bsdiff;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;

/**
 * Shares its fields between three threads: the work looper, the thread that called start(), and
 * whatever thread the download callbacks and receivers run on.
 */
class UpgradeWork {
	/**
	 * Static, and holding the work only through a weak reference, so queued messages don't keep it
	 * alive. Message 10000 posts the first notification, and message 103 carries a percent in
	 * msg.obj to update it.
	 */
	private static class ProgressHandler extends Handler {

		private WeakReference<UpgradeWork> outerRef;

		public ProgressHandler(UpgradeWork outer) {
			outerRef = new WeakReference<UpgradeWork>(outer);
		}

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 10000:
				// Only silent, non-forced updates get a notification. onProgress uses the same
				// gate before sending message 103.
				if (outerRef.get().configuration.getSilentInstall()
						&& !outerRef.get().configuration.getForceUpdate()) {
					outerRef.get().showNotification();
				}
				break;

			case 103:
				// The builder stays null when showNotification returned early for a non-positive
				// icon id, so progress updates are skipped in that case.
				if (outerRef != null && outerRef.get() != null && outerRef.get().configuration.getSilentInstall()
						&& outerRef.get().notificationBuilder != null) {

					int progress = (Integer) msg.obj;

					StringBuffer sb = new StringBuffer();

					long totalSize = outerRef.get().downloadRequest.getTotalBytes();

					// The percent is turned back into bytes and then into MB. For example, 50
					// percent of 20971520 bytes gives 1048576000 / 104857600 = 10.00, shown as
					// "(10.00/20.00)". The multiply is done in long because totalSize is a long.
					float currentSizeM = ((float) (progress * totalSize)) / (100 * 1024 * 1024);
					float totalSizeM = ((float) totalSize) / (1024 * 1024);
					sb.append(outerRef.get().contentText).append("(")
							.append(new DecimalFormat("0.00").format(currentSizeM)).append("/")
							.append(new DecimalFormat("0.00").format(totalSizeM)).append("").append(")");

					outerRef.get().notificationBuilder.setContentText(sb.toString());
					outerRef.get().notificationBuilder.setProgress(100, progress, false);
					outerRef.get().notificationBuilder.setContentInfo(String.valueOf(progress) + "%");
					outerRef.get().notificationBuilder.setWhen(System.currentTimeMillis());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						outerRef.get().notification = outerRef.get().notificationBuilder.build();
					} else {
						outerRef.get().notification = outerRef.get().notificationBuilder.getNotification();
					}

					// Id 3 is shared with showNotification and destroy, so each update replaces
					// the same notification entry.
					outerRef.get().notificationManager.notify(3, outerRef.get().notification);

				}

			default:
				break;
			}
		}
	};

	/**
	 * Forwards download events from the controller to the remote proxy. After a RemoteException,
	 * the proxy reference is cleared, so later events skip it until handleIntent supplies a new
	 * one.
	 */
	private static class ServiceCallback implements DownloadCallback {

		// 进度可能单次更新的可能小于1%
		// 如果下载速度比较快
		// 进度变化的时候会回调onProgress很多次
		// 限制下通知进度条的刷新频率
		private long lastSendTime = SystemClock.elapsedRealtime();

		private WeakReference<UpgradeWork> outerRef;

		public ServiceCallback(UpgradeWork outer) {
			outerRef = new WeakReference<UpgradeWork>(outer);
		}

		@Override
		public void onCancel() {

			if (outerRef != null && outerRef.get() != null && outerRef.get().downloadService != null) {
				try {
					outerRef.get().downloadService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
					outerRef.get().downloadService = null;
				}
			}
		}

		@Override
		public void onFinish() {
			if (outerRef != null && outerRef.get() != null) {
				// 首先暂停下载
				if (outerRef.get().downloadService != null) {
					try {
						// The remote proxy is paused before the listener is told the job ended.
						outerRef.get().downloadService.pause();
					} catch (RemoteException e) {
						e.printStackTrace();
						outerRef.get().downloadService = null;
					}
				}

				outerRef.get().notifyListener();
			}
		}

		@Override
		public void onProgress(int percent) {
			if (outerRef != null && outerRef.get() != null) {

				long currentTime = SystemClock.elapsedRealtime();
				// The retry interval throttles notification refreshes, and 100 percent always
				// passes. With an interval of 1000 and callbacks every 300 ms, about every fourth
				// callback is forwarded.
				if (outerRef.get().configuration != null
						&& (outerRef.get().configuration.getSilentInstall()
								&& !outerRef.get().configuration.getForceUpdate())
						&& (currentTime - lastSendTime >= outerRef.get().configuration
								.getRetryInterval() || percent >= 100)) {

					lastSendTime = currentTime;

					Message msg = outerRef.get().progressHandler.obtainMessage(103, percent);
					outerRef.get().progressHandler.sendMessage(msg);

				}

				if (outerRef.get().downloadService != null) {
					try {
						// The proxy receives every percent, whether or not the notification was
						// throttled.
						outerRef.get().downloadService.setLimit(percent);
					} catch (RemoteException e) {
						e.printStackTrace();
						outerRef.get().downloadService = null;
					}
				}

			}
		}

		@Override
		public void onStart() {

			if (outerRef != null && outerRef.get() != null) {
				// Message 10000 creates the notification on the progress handler's thread before
				// the proxy is told the download started.
				outerRef.get().progressHandler.sendEmptyMessage(10000);

				if (outerRef.get().downloadService != null) {
					try {
						outerRef.get().downloadService.start();
					} catch (RemoteException e) {
						e.printStackTrace();
						outerRef.get().downloadService = null;
					}
				}
			}
		}

		@Override
		public void onError(int result) {

			if (outerRef != null && outerRef.get() != null) {

				if (outerRef.get().downloadService != null) {
					try {
						// Every error code is reported to the proxy first.
						outerRef.get().downloadService.setPriority(result);
					} catch (RemoteException e) {
						e.printStackTrace();
						outerRef.get().downloadService = null;
					}
				}

				// Only these result codes end the job here. Any other code is only passed to the
				// proxy.
				if (result == 1005 || result == 1000
						|| result == 1004 || result == 2005
						|| result == 1007 || result == 1008
						|| result == 2004) {

					outerRef.get().notifyListener();
				}
			}
		}

		@Override
		public void onSuccess(String apkPath) {
			if (outerRef != null && outerRef.get() != null) {
				// 发送下载成功消息
				Message msg = new Message();
				msg.what = 102;
				msg.obj = apkPath;
				// The work is moved onto the work looper, so MD5 checks and patching run on the
				// background thread and not on the callback's thread.
				outerRef.get().workHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Inner class because it reads the work's fields directly. It runs on the HandlerThread
	 * created in start().
	 */
	private class WorkHandler extends Handler {

		public WorkHandler(Looper looper) {
			super(looper);

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 开始下载
			case 100:
				// 如果本地已经存在相同文件则直接安装
				boolean result = CommonUtils.getInstance().isDownloadedFileValid(downloadRequest);

				// The field holds the final APK location. For a resumable request this is also
				// where verifyAndInstall writes the patched APK.
				apkPath = downloadRequest.getDirectoryPath() + downloadRequest.getMirrorUrlAlias();
				// 是否支持断点续传
				if (downloadRequest.isResumable()) {
					if (result) {
						// Without auto download, the system installer screen opens. With it, a
						// silent install is tried first, falling back to the installer screen.
						if (!configuration.getAutoDownload()) {
							installApk(context, apkPath);
						} else {
							if (!silentInstall(context, apkPath)) {
								Logger.warn(logTag, "SilentInstall PACH ERROR!!!");
								installApk(context, apkPath);
							}
						}
						// The two-second delay lets the install start before message 101 tells the
						// listener the job is over.
						workHandler.sendEmptyMessageDelayed(101, 2000);
					} else {
						// When the local file isn't valid, a download starts, and its results come
						// back through the callback.
						downloader.startDownload(context, downloadRequest, callback, authId, authKey);
					}
				} else {
					if (result) {
						Logger.debug(logTag, "(apk file to be install)" + apkPath);
						// 安装应用
						// 根据是否是自动更新安装作区别
						if (!configuration.getAutoDownload()) {
							installApk(context, apkPath);
						} else {
							if (!silentInstall(context, apkPath)) {
								Logger.warn(logTag, "silent install fail. try normal install.");
								installApk(context, apkPath);
							}
						}
						workHandler.sendEmptyMessageDelayed(101, 2000);
					} else {
						downloader.startDownload(context, downloadRequest, callback, authId, authKey);
					}
				}

				break;

			// 结束工作，通知监听者
			case 101:
				notifyListener();
				break;

			// 下载成功并且开始安装
			case 102:
				// This local value shadows the field. It is the downloaded file, which for
				// resumable requests is the patch and not the target APK.
				String apkPath = (String) msg.obj;
				verifyAndInstall(apkPath);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * The application context, set in start() and used by every later system call.
	 */
	private Context context;

	private String contentText;

	/**
	 * Replaced on each handleIntent call.
	 */
	NubiaUpdateConfiguration configuration;

	private UpgradeCallback listener;

	private ProgressHandler progressHandler;
	private NotificationManager notificationManager;
	private Notification notification;
	private Notification.Builder notificationBuilder;

	private DownloadController downloader;

	/**
	 * start() appends "-" and its suffix.
	 */
	private String logTag = "UpgradeWork";

	private String authId = null;
	private String authKey = null;

	private PackageManager packageManager;

	private DownloadRequest downloadRequest;
	/**
	 * Remote proxy read from the intent bundle. It is null when absent or after a RemoteException.
	 */
	private IDownloadProxy downloadService;

	/**
	 * Volatile, so the values written in start() are visible to the threads that later read them.
	 */
	private volatile Looper looper;
	private volatile Handler workHandler;

	private ServiceCallback callback;
	/**
	 * Target path of the final APK, computed when message 100 is handled.
	 */
	private String apkPath;

	/**
	 * Stops the current download when the "command_pause" action arrives. registerReceiver
	 * registers it as not exported.
	 */
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals("command_pause")) {
				if (downloader != null)
					downloader.stop();
			}
		}
	};

	private BroadcastReceiver installResultReceiver = new InstallUtil.InstallResultReceiver();

	/**
	 * Must run before handleIntent, because it creates workHandler. The progress handler binds to
	 * the calling thread's looper, so that thread needs a Looper.
	 */
	public void start(Context ctx, String suffix) {

		context = ctx.getApplicationContext();

		logTag += "-" + suffix;

		IntentFilter filter = new IntentFilter();
		filter.addAction("command_pause");
		registerReceiver(pauseReceiver, filter);

		IntentFilter installResultFilter = new IntentFilter();
		installResultFilter.addAction("cn.dradaria.upgrade.action.InstallResultReceiver");
		registerReceiver(installResultReceiver, installResultFilter);

		packageManager = context.getPackageManager();
		callback = new ServiceCallback(this);
		downloader = new DownloadController(context);

		progressHandler = new ProgressHandler(this);
		// getLooper() blocks until the new thread's looper exists, so workHandler is ready when
		// start() returns.
		HandlerThread thread = new HandlerThread(suffix + "-DownloadAndInstall");
		thread.start();
		looper = thread.getLooper();
		workHandler = new WorkHandler(looper);
	}

	// 获取当前任务状态
	public int getState(Bundle bundle) {

		// Stays -1 when there is no bundle, no proxy, or getStatus throws.
		int status = -1;

		if (bundle != null) {
			IDownloadProxy downLoadService = getDownloadService(bundle);
			if (downLoadService != null) {
				try {
					status = downLoadService.getStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return status;
	}

	// 处理服务开始命令
	public void handleIntent(Intent intent) {

		// A null intent is treated as a restart. Message 101 only notifies the listener.
		if (intent == null) {
			// 工作发现异常,Work重启
			Logger.warn(logTag, ":UpgradeWork Restart!!!");
			workHandler.sendEmptyMessage(101);
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle != null) {

			// 获取configuration
			Parcel parcel = Parcel.obtain();
			// The bundle must carry "ConfigurationData" bytes. They are unmarshalled into a fresh
			// Parcel that is rewound to position 0 before the creator reads it.
			byte[] byteArray = bundle.getByteArray("ConfigurationData");
			parcel.unmarshall(byteArray, 0, byteArray.length);
			parcel.setDataPosition(0);
			configuration = NubiaUpdateConfiguration.CREATOR.createFromParcel(parcel);
			parcel.recycle();

			contentText = configuration.getUpdateTitle();

			downloadService = getDownloadService(bundle);

			// The download request is read only on the first intent. Later intents keep it but
			// refresh the configuration, proxy and auth values.
			if (downloadRequest == null) {
				parcel = Parcel.obtain();
				byteArray = bundle.getByteArray("downloadRequest");
				parcel.unmarshall(byteArray, 0, byteArray.length);
				parcel.setDataPosition(0);
				downloadRequest = DownloadRequest.CREATOR.createFromParcel(parcel);
				parcel.recycle();
			}

			authId = bundle.getString("authid");
			authKey = bundle.getString("authkey");

			// Posted last, so the work looper sees every field set above.
			workHandler.sendEmptyMessage(100);

		}
	}

	// 获取下载代理
	// 请在调用bundle里应该已经设置应用downLoadService的系统binder
	private IDownloadProxy getDownloadService(Bundle bundle) {

		// On API 18 and above, Bundle.getBinder reads the binder. Older releases call the hidden
		// getIBinder through reflection. Any reflection failure leaves the result null.
		IDownloadProxy downLoadService = null;

		/*-
		 * android4.3上提供了新的方法用于传递IBinder对象，为了代码兼容，利用反射方式兼容不同版本获取IBinder对象
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			downLoadService = IDownloadProxy.Stub.asInterface(bundle.getBinder("downLoadBinderProxy"));
		} else {
			Logger.debug(logTag, "Build.VERSION.SDK_INT < 18");

			try {
				downLoadService = IDownloadProxy.Stub.asInterface((IBinder) (Class.forName("android.os.Bundle")
						.getMethod("getIBinder", String.class).invoke(bundle, "downLoadBinderProxy")));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		return downLoadService;
	}

	/**
	 * The notify mode value is used as the small icon resource id, so a non-positive value stops
	 * here. The title falls back to the channel when the description is empty.
	 */
	@SuppressLint("NewApi")
	private void showNotification() {
		// 针对silentInstall
		if (configuration.getNotifyMode() <= 0) {
			Logger.error(logTag, "start notification fail, iconId invalid!");
			return;
		}

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(context);

		notificationBuilder.setSmallIcon(configuration.getNotifyMode());
		notificationBuilder.setAutoCancel(true);

		String contentTitle = configuration.getUpdateDescription();
		if (TextUtils.isEmpty(contentTitle)) {
			contentTitle = configuration.getChannel();
		}
		notificationBuilder.setContentTitle(contentTitle);
		if (!TextUtils.isEmpty(contentText)) {
			notificationBuilder.setContentText(contentText);
		}
		notificationBuilder.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = notificationBuilder.build();
		} else {
			notification = notificationBuilder.getNotification();
		}

		Logger.debug(logTag, "startNotification" + " title:" + contentTitle + " contentText:" + contentText);

		notificationManager.notify(3, notification);
	}

	/**
	 * Unregisters both receivers, cancels the download, and quits the work looper so pending work
	 * messages are dropped. It then cancels notification 3, getting the manager if no notification
	 * was ever shown.
	 */
	public void destroy() {
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(installResultReceiver);

		if (downloader != null)
			downloader.cancel();

		looper.quit();

		if (notificationManager != null)
			notificationManager.cancel(3);
		else {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(3);
		}

		Logger.info(logTag, ":UpgradeWork onDestroy.");
	}

	/**
	 * 安装应用
	 */
	private void installApk(Context context, String sPath) {
		// Does nothing when the file is absent.
		File file = new File(sPath);
		if (file.exists()) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			Uri installUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				//兼容Android 7.0，使用FileProvider
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// From Android 7.0 a content URI from the ".FileProvider" authority replaces the
				// file URI, and the read grant lets the installer open it.
				installUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".FileProvider", file);
			} else {
				installUri = Uri.fromFile(file);
			}
			it.setDataAndType(installUri, "application/vnd.android.package-archive");
			// Needed because an activity is started from a non-activity context.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}

	/**
	 * @Title: silentInstall
	 * @Description: 静默安装
	 * @param appCtx
	 * @param sPath
	 * @return boolean
	 */
	private boolean silentInstall(Context appCtx, String sPath) {

		// On Android 9 and above, only a return value of 1 from InstallUtil counts as success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //android 9.0
			// 尝试使用新接口去安装
			int ret = InstallUtil.installApk(appCtx, sPath);
			if (ret != 1) {
				return false;
			}
			return true;
		}

		CommonUtils.execCommand(new String[] {});
		String command = CommonUtils.execCommand(new String[] {});
		// Below Android 9, the command output must contain "Success". Empty output counts as
		// failure, so the caller falls back to the installer screen.
		if (TextUtils.isEmpty(command) || !command.contains("Success")) {
			Logger.error(logTag, "(silent install FAIL)" + command);
			return false;
		}

		Logger.info(logTag, "(silent install SUCCESS)" + command);

		return true;
	}

	/**
	 * Verifies the downloaded file against the hashes in the request and reports the outcome to
	 * the proxy. For a resumable request the file is a patch: its MD5 must match getReferer, and
	 * the patched APK's MD5 must match getMirrorUrl. Otherwise the file's MD5 must match
	 * getMirrorUrl directly. This method does not install anything itself.
	 */
	private void verifyAndInstall(String apkPath) {

		// 是否支持断点续传
		if (downloadRequest.isResumable()) {
			// 校验差分包
			boolean md5Check = true;
			// 获取差分包zip的真实md5
			String zipMd5 = Md5Util.getFileMd5(apkPath);
			// An unreadable file ends the job after two seconds without reporting any status to
			// the proxy.
			if (zipMd5 == null) {
				workHandler.sendEmptyMessageDelayed(101, 2000);
				md5Check = false;
			}

			if (md5Check) {
				// 是否一致
				if (zipMd5.equalsIgnoreCase(downloadRequest.getReferer())) {

					// Any exception from the package lookup, patching or hashing is caught and
					// ignored, and the message 101 below is still posted.
					try {
						// 获取当前安装包的路径
						ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
						String oldApkPath = appInfo.sourceDir;

						// 进行合成
						Bsdiff bsdiff = new Bsdiff();
						// Applies the patch to the currently installed APK's sourceDir and writes
						// the result to the target path.
						bsdiff.applyPatchToOldApk(oldApkPath, this.apkPath, apkPath);

						// 删掉差分包
						File zipFile = new File(apkPath);
						if (zipFile.exists()) {
							zipFile.delete();
						}

						// From here on, the patched APK is the file being checked.
						apkPath = this.apkPath;

						// 校验升级包完整性
						String apkMd5 = Md5Util.getFileMd5(apkPath);
						if (apkMd5 == null) {
							workHandler.sendEmptyMessageDelayed(101, 2000);
							// Returns early so that only one message 101 is posted.
							return;
						}

						if (apkMd5.equalsIgnoreCase(downloadRequest.getMirrorUrl())) {
							if (downloadService != null) {
								// A matching hash is reported through setFlag with the APK path. A
								// mismatch deletes the file and reports 1005.
								downloadService.setFlag(apkPath, false);
							}
						} else {
							// 完整性不通过
							// 把安装包删除
							File apkFile = new File(apkPath);
							if (apkFile.exists()) {
								apkFile.delete();
							}

							// 校验失败,更新状态
							try {
								if (downloadService != null)
									downloadService.setPriority(1005);
							} catch (RemoteException e2) {
								e2.printStackTrace();
								downloadService = null;
							}
						}
					} catch (Exception e) {

					}
				} else {
					// 校验失败，完整性被破坏

					File zipFile = new File(apkPath);
					if (zipFile.exists()) {
						zipFile.delete();
					}

					// 下载失败
					if (downloadService != null) {
						try {
							downloadService.setPriority(1005);
						} catch (RemoteException e) {
							e.printStackTrace();
							downloadService = null;
						}
					}

				}

				// 发送101
				workHandler.sendEmptyMessageDelayed(101, 2000);
			}
		} else {

			boolean md5Check = true;
			// 是否校验完整性
			String apkMd5 = Md5Util.getFileMd5(apkPath);
			if (apkMd5 == null) {
				workHandler.sendEmptyMessageDelayed(101, 2000);
				md5Check = false;
			}
			if (md5Check) {

				// 完整性校验
				if (apkMd5.equalsIgnoreCase(downloadRequest.getMirrorUrl())) {
					try {
						if (downloadService != null)
							downloadService.setFlag(apkPath, false);
					} catch (RemoteException e) {
						e.printStackTrace();
						downloadService = null;
					}
				} else {
					// 完整性不通过
					// 把安装包删除
					File apkFile = new File(apkPath);
					if (apkFile.exists()) {
						apkFile.delete();
					}

					// 校验失败
					try {
						if (downloadService != null)
							downloadService.setPriority(1005);
					} catch (RemoteException e) {
						e.printStackTrace();
						downloadService = null;
					}

				}

				// 发送101
				workHandler.sendEmptyMessageDelayed(101, 2000);
			}
		}
	}

	/**
	 * Runs onUpdate on the progress handler's thread, whichever thread calls this. Nothing happens
	 * when no listener is set.
	 */
	public void notifyListener() {
		if (listener != null) {
			progressHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onUpdate();
				}
			});
		}
	}

	private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// API 33 and above uses the not-exported flag. Older releases require senders to hold the
		// package-scoped permission built below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter,
					context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void unregisterReceiver(BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Should be set before work starts, because notifyListener reads it on each call.
	 */
	public void setListener(UpgradeCallback listener) {
		this.listener = listener;
	}

	// 升级回调接口
	public interface UpgradeCallback {

		/**
		 * Called once a job path ends: after install, after verification, on a restart intent, on
		 * finish, or on the listed error codes.
		 */
		void onUpdate();
	}

}
