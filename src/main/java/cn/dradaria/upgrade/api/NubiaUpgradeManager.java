/*
 * Singleton client that asks a version server for an update, builds a DownloadRequest from the
 * returned VersionData plus the current configuration, and hands it to UpgradeLauncher inside an
 * Intent bundle along with a Binder callback. The anonymous IDownloadProxy.Stub receives download
 * events, updates the state of the stored request, sends failure and completion reports, and fans
 * events out to the registered DownloadCallback listeners. When forceUpdate is set, most events
 * are hidden from listeners. installUpdate falls back to the versionData cached by checkUpdate
 * only in that forceUpdate mode.
 */
package cn.dradaria.upgrade.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.upgrade.config.UpgradeUrls;
import cn.dradaria.upgrade.http.DownloadCallback;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.http.HttpRequestManager;
import cn.dradaria.upgrade.http.VersionCallback;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.IDownloadProxy;
import cn.dradaria.upgrade.service.UpgradeLauncher;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Logger;
import cn.dradaria.upgrade.util.Md5Util;
import cn.dradaria.upgrade.util.UpgradeReporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class NubiaUpgradeManager {

	/**
	 * Only the first request passed to sendDownloadCommand is kept here, because later commands
	 * leave it unchanged. isDownloading and the stub's state changes always refer to that first
	 * request.
	 */
	private DownloadRequest request;
	/**
	 * Cached by a successful checkUpdate and read by the stub's reports and by the installUpdate
	 * fallback; it is null until then.
	 */
	private VersionData versionData;
	private IDownloadProxy.Stub downloadCallback;
	/**
	 * Listeners are added without duplicates and are notified in registration order.
	 */
	private ArrayList<DownloadCallback> listeners = new ArrayList<DownloadCallback>();
	private Context context;
	private NubiaUpdateConfiguration configuration;
	private HttpRequestManager httpClient;
	private static NubiaUpgradeManager instance;
	private String authId, authKey;
	/**
	 * Fallback directory used whenever the configuration's apk path is empty.
	 */
	private String defaultDir = "";

	private NubiaUpgradeManager(Context context, String id, String key) {
		// The Binder methods map to listener events as follows: start to onStart, stop to
		// onCancel, pause to onFinish, setPriority to onError, setFlag to onSuccess, setLimit to
		// onProgress, and getStatus returns the process id.
		downloadCallback = new IDownloadProxy.Stub() {

			@Override
			public void start() throws RemoteException {
				Logger.debug("NubiaUpgradeManager", "download start.");
				if (request != null) {
					request.state = DownloadRequest.State.RUNNING;
				}
				// In forceUpdate (silent) mode, start, stop, pause and progress events are not
				// passed to listeners.
				if (!configuration.getForceUpdate() && listeners != null && listeners.size() > 0) {
					for (DownloadCallback listener : listeners) {
						listener.onStart();
					}
				}
			}

			@Override
			public void stop() throws RemoteException {
				Logger.debug("NubiaUpgradeManager", "download resume.");
				if (request != null) {
					// The request stays RUNNING after stop, so isDownloading still returns true
					// afterwards.
					request.state = DownloadRequest.State.RUNNING;
				}
				if (!configuration.getForceUpdate() && listeners != null && listeners.size() > 0) {
					if (!configuration.getForceUpdate()) {
						for (DownloadCallback listener : listeners) {
							listener.onCancel();
						}
					}
				}
			}

			@Override
			public void pause() throws RemoteException {
				Logger.debug("NubiaUpgradeManager", "download pause.");
				if (request != null) {
					request.state = DownloadRequest.State.PAUSE;
				}
				if (!configuration.getForceUpdate() && listeners != null && listeners.size() > 0) {
					if (!configuration.getForceUpdate()) { // 静默下载的时候不通知界面进度
						for (DownloadCallback listener : listeners) {
							listener.onFinish();
						}
					}
				}
			}

			@Override
			public void setPriority(int errorCode) throws RemoteException {
				// error codes 1002 and 1006 are neither reported nor treated as a failed state
				boolean needReport;
				if (errorCode == 1002 || errorCode == 1006) {
					needReport = false;
				} else {
					needReport = true;
				}

				Logger.error("NubiaUpgradeManager", "download error. (error code)" + errorCode + " report:" + needReport);

				if (request != null && errorCode != 1002 && errorCode != 1006) {
					request.state = DownloadRequest.State.ERROR;
				}
				try {
					// Failure report type 1 parses the checksum and version code as integers. A
					// NumberFormatException is swallowed by the catch below, so listeners are
					// still told of the error.
					if (versionData != null && NubiaUpgradeManager.this.context != null && needReport) {
						UpgradeReporter.report2(NubiaUpgradeManager.this.context, authId, authKey, Integer.parseInt(versionData.getPatchMd5()), Integer.parseInt(versionData.getVersionCode()), 1);
					}
				} catch (Exception e) {
					Logger.error("NubiaUpgradeManager", "catch an exception:" + e.getMessage());
				}
				if (listeners != null && listeners.size() > 0) {
					for (DownloadCallback listener : listeners) {
						listener.onError(errorCode);
					}
				}
			}

			@Override
			public void setFlag(String path, boolean needReport) throws RemoteException {
				Logger.info("NubiaUpgradeManager", "download complete. (path)" + path);
				try {
					// Report type 2 is sent only when needReport is false. startDownload passes
					// true for a file already on disk, so that case sends no report.
					if (!needReport && versionData != null && NubiaUpgradeManager.this.context != null) {
						UpgradeReporter.report2(NubiaUpgradeManager.this.context, authId, authKey, Integer.parseInt(versionData.getPatchMd5()), Integer.parseInt(versionData.getVersionCode()), 2);
					}
				} catch (Exception e) {
					Logger.error("NubiaUpgradeManager", "catch an exception:" + e.getMessage());
				}
				if (request != null) {
					request.state = DownloadRequest.State.COMPLETE;
				}
				// Completion and errors reach listeners even in silent mode, unlike start and
				// progress.
				if (listeners != null && listeners.size() > 0) {
					for (DownloadCallback listener : listeners) {
						listener.onSuccess(path);
					}
				}
			}

			@Override
			public void setLimit(int limit) throws RemoteException {
				Logger.debug("NubiaUpgradeManager", "onDownloadProgress:" + limit);
				if (!configuration.getForceUpdate() && listeners != null && listeners.size() > 0) {
					for (DownloadCallback listener : listeners) {
						listener.onProgress(limit);
					}
				}
			}

			@Override
			public int getStatus() throws RemoteException {
				// Returns this client's own process id to the remote caller.
				int p = android.os.Process.myPid();
				Logger.debug("NubiaUpgradeManager", "onDownloadCallingPid:" + p);
				return p;
			}

		};

		this.authId = id;
		this.authKey = key;
		this.httpClient = new HttpRequestManager();
		// Keeps the application context, which pauseDownload later broadcasts from.
		this.context = context.getApplicationContext();
		defaultDir = CommonUtils.getInstance().getDefaultPath(context);

		// Defaults: mobile data allowed, no silent install, no forced update, no auto-download,
		// and a retry interval of 1000.
		NubiaUpdateConfiguration.Builder builder = new NubiaUpdateConfiguration.Builder();
		builder.setWifiOnly(false);
		builder.setChannel("Upgrade");
		builder.setSilentInstall(false);
		builder.setForceUpdate(false);
		builder.setAutoDownload(false);
		builder.setRetryInterval(1000L);
		this.configuration = builder.build();
	}

	/**
	 * A null argument keeps the previous configuration.
	 */
	public void setConfiguration(NubiaUpdateConfiguration configuration) {
		if (configuration != null) {
			this.configuration = configuration;
		} else {
			Logger.warn("NubiaUpgradeManager", "configuration is null, cancel setup.");
		}
	}

	/**
	 * @return A instance of UpdateManager used for each app.
	 */
	public static NubiaUpgradeManager getInstance(Context context, String id, String key) {
		// Only the first call's context, id and key are used. Later calls return the existing
		// instance with its original credentials.
		synchronized (NubiaUpgradeManager.class) {
			if (instance == null) {
				instance = new NubiaUpgradeManager(context, id, key);
			}
		}
		return instance;
	}

	/**
	 * @return version information, including versionName and versionCode.
	 */
	public String getVersion() {
		return "versionName:V1.5.2, " + "versionCode:1061";
	}

	public void checkUpdate(final Context context, final VersionCallback callback) {

		Logger.info("NubiaUpgradeManager", getVersion());
		// The install-event check runs before every version request.
		UpgradeReporter.checkInstallEvent(context, authId, authKey);

		httpClient.requestVersion(context, authId, authKey, new VersionCallback() {

			@Override
			public void onSuccess(VersionData data) {
				Logger.info("NubiaUpgradeManager", "got a new version.");
				Logger.debug("NubiaUpgradeManager", "(new version data) " + data.toString());
				versionData = data;

				if (callback != null) {
					callback.onSuccess(data);
				}
				// check whether to start downloading directly for silent-downloading mode.
				if (configuration.getForceUpdate() && data.getHasNewVersion() && CommonUtils.getInstance().isWifiOrEthernetConnected(context)) { // 静默下载且为wifi
					Logger.info("NubiaUpgradeManager", "in silent download mode, so start downloading.");
					startDownload(context, data);
				}
			}

			@Override
			public void onNoUpdate() {

				Logger.info("NubiaUpgradeManager", "no new version to upgrade.");
				if (callback != null) {
					callback.onNoUpdate();
				}
			}

			@Override
			public void onError(int error_code) {

				Logger.warn("NubiaUpgradeManager", "error occurred when try to get new version. error_code:" + error_code);
				if (callback != null) {
					callback.onError(error_code);
				}
			}
		});
	}

	/**
	 * @param data
	 *            start to download the version data.
	 */
	public void startDownload(Context context, VersionData data) {
		if (data == null) {
			Logger.warn("NubiaUpgradeManager", "cancel download, because versionData is null.");
			return;
		}
		// The request maps the version data as follows: file name from the version code, checksum
		// from the patch MD5, mirror URL from the patch URL, and referer from the extra info.
		// downloadedBytes is filled from the configuration's check interval.
		DownloadRequest request = new DownloadRequest();
		request.setUrl(data.getDownloadUrl());
		request.setVersion(data.getPackageName());
		request.setTotalBytes(data.getApkSize());
		String path = configuration.getApkUrl();
		if (path != null && !"".equals(path) && !TextUtils.isEmpty(path)) {
			request.setDirectory(path);
		} else {
			request.setDirectory(defaultDir);
		}
		request.setFileName(data.getVersionCode());
		request.setChecksum(data.getPatchMd5());
		request.setMirrorUrl(data.getPatchUrl());
		request.setReferer(data.getExtraInfo());
		// Resumable only when the extra info is non-empty.
		if (data.getExtraInfo() != null && !TextUtils.isEmpty(data.getExtraInfo()) && !"".equals(data.getExtraInfo())) {
			request.setResumable(true);
		} else {
			request.setResumable(false);
		}
		request.setDownloadedBytes(configuration.getCheckInterval());

		// an already downloaded file with a matching checksum is reported as complete right away
		if (isDownloaded(data)) {
			try {
				downloadCallback.setFlag(request.getDirectoryPath() + data.getPatchUrl(), true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Command 1 starts a download; installUpdate sends command 2.
			sendDownloadCommand(context, request, downloadCallback, 1);
		}
	}

	@SuppressLint("NewApi")
	private void sendDownloadCommand(Context context, DownloadRequest request, IDownloadProxy.Stub callback, int cmd) {
		// An empty URL is reported through the same stub as error 1003, so listeners receive
		// onError(1003) and a failure report is attempted.
		if (request == null || request.getUrl() == null || TextUtils.isEmpty(request.getUrl())) {
			try {
				Logger.warn("NubiaUpgradeManager", "cancel download, because download url is empty.");
				downloadCallback.setPriority(1003);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		// An empty directory falls back to defaultDir before the request is stored or marshalled.
		if (request.getDirectoryPath() == null || TextUtils.isEmpty(request.getDirectoryPath())) {
			request.setDirectory(defaultDir);
		}
		if (this.request == null) {
			this.request = request;
			this.request.state = DownloadRequest.State.PREPARE;
		}
		// The configuration and request are sent as raw marshalled bytes rather than Parcelables.
		// The receiver must unmarshall them with the same field layout that writeToParcel
		// produces.
		Parcel p0 = Parcel.obtain();
		p0.setDataPosition(0);
		configuration.writeToParcel(p0, 0);
		byte[] b0 = p0.marshall();
		p0.recycle();

		Parcel p1 = Parcel.obtain();
		request.writeToParcel(p1, 0);
		byte[] b1 = p1.marshall();
		p1.recycle();

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putByteArray("ConfigurationData", b0);
		bundle.putByteArray("downloadRequest", b1);

		// Bundle.putBinder exists from API 18. Older systems go through reflection to putIBinder.
		// If that fails, the exception is only printed and the intent is sent without a callback,
		// so no events come back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bundle.putBinder("downLoadBinderProxy", callback);
		} else {
			Logger.debug("NubiaUpgradeManager", "android build sdk version < 18.");
			try {
				Class<?> clazz = Class.forName("android.os.Bundle");
				Method method = clazz.getMethod("putIBinder", String.class, IBinder.class);
				method.invoke(bundle, "downLoadBinderProxy", callback);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		}

		bundle.putString("authid", authId);
		bundle.putString("authkey", authKey);
		bundle.putInt("cmd", cmd);
		intent.putExtras(bundle);

		// The credentials and the command number travel in the same bundle as the marshalled data.
		UpgradeLauncher.dispatch(context, intent, configuration);
	}

	/**
	 * @param listener
	 *            Event callback
	 */
	public void addListener(DownloadCallback listener) {
		if (listener == null) {
			return;
		}
		// indexOf uses equals, so a listener equal to one already registered is ignored.
		int index = listeners.indexOf(listener);
		if (index == -1) {
			listeners.add(listener);
		}
	}

	/**
	 * @param data
	 *            the version data to install.
	 */
	public void installUpdate(Context context, VersionData data) {
		// if silent-update, make the versionData instance need to install.
		if (configuration.getForceUpdate() && data == null) {
			data = versionData;
		}
		if (data == null) {
			Logger.warn("NubiaUpgradeManager", "fail to install!!! because versionData is null. ");
			return;
		}
		// Builds the same request as startDownload, but skips the isDownloaded check and sends
		// command 2.
		DownloadRequest request = new DownloadRequest();
		request.setUrl(data.getDownloadUrl());
		request.setTotalBytes(data.getApkSize());
		request.setVersion(data.getPackageName());
		String apkPath = configuration.getApkUrl();
		if (apkPath != null && !"".equals(apkPath) && !TextUtils.isEmpty(apkPath)) {
			request.setDirectory(apkPath);
		} else {
			request.setDirectory(defaultDir);
		}
		request.setFileName(data.getVersionCode());
		request.setChecksum(data.getPatchMd5());
		request.setMirrorUrl(data.getPatchUrl());
		request.setReferer(data.getExtraInfo());
		request.setDownloadedBytes(configuration.getCheckInterval());
		if (data.getExtraInfo() != null && !TextUtils.isEmpty(data.getExtraInfo()) && !"".equals(data.getExtraInfo())) {
			request.setResumable(true);
		} else {
			request.setResumable(false);
		}

		sendDownloadCommand(context, request, downloadCallback, 2);
	}

	public void pauseDownload() {
		// Pausing is only a "command_pause" broadcast. Nothing is sent unless the stored request
		// is PREPARE or RUNNING.
		if (isDownloading()) {
			Intent i = new Intent();
			i.setAction("command_pause");
			Logger.debug("NubiaUpgradeManager", "pause downloading.");
			context.sendBroadcast(i);
		}
	}

	/**
	 * @return whether downloading.
	 */
	private boolean isDownloading() {
		boolean isDownloading = false;
		if (request != null) {
			DownloadRequest.State state = request.getState();
			if (state == DownloadRequest.State.PREPARE || state == DownloadRequest.State.RUNNING) {
				isDownloading = true;
			}
		}
		return isDownloading;
	}

	/**
	 * whether the package is downloaded
	 */
	public boolean isDownloaded(VersionData data) {
		boolean result = false;
		// Uses the configured apk path, or defaultDir when it is null or empty. A trailing
		// separator is added, so "/x/up" plus "a.apk" becomes "/x/up/a.apk".
		String path = configuration.getApkUrl();
		if (path == null || TextUtils.isEmpty(path)) {
			path = defaultDir;
		}
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		File dir = new File(path);
		path = path + data.getPatchUrl();
		File file = new File(path);
		// The file must exist and stay inside the directory; a name such as "../a.apk" fails the
		// check. The file's MD5 is then compared case-insensitively with data.getPatchUrl(), and a
		// null MD5 gives false.
		if (file.exists() && isInsideDirectory(dir, file)) {
			String md5 = Md5Util.getFileMd5(path);
			if (md5 != null) {
				result = md5.equalsIgnoreCase(data.getPatchUrl());
			}
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The added separator keeps
	 * "/x/up2/a.apk" from matching the base "/x/up". Any IOException counts as outside the
	 * directory.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param isDebug
	 *            whether to enable debug mode.
	 */
	public void setDebugMode(boolean isDebug) {
		// A single switch turns on both the test server URLs and logging.
		UpgradeUrls.setTestMode(isDebug);
		Logger.setEnabled(isDebug);
	}

}
