/*
 * Checks for a newer version by posting encrypted app info and mapping the reply to a
 * VersionResult code. requestVersion goes through fetchVersion, which cancels any earlier
 * AsyncTask, runs the request on the thread pool and hands the result to the VersionCallback back
 * on the main thread. fetchVersionSync sends the same request on the calling thread and returns
 * the result directly.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.os.AsyncTask;

import cn.dradaria.upgrade.config.UpgradeUrls;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parser.VersionDataParser;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Logger;

import java.io.IOException;

public class HttpRequestManager {

	private AsyncTask<Object, Object, VersionResult> task;

	public synchronized void requestVersion(Context context, String key,
			String sec, VersionCallback callback) {
		fetchVersion(context, key, sec, callback, false);
	}

	private synchronized void fetchVersion(final Context context,
			final String key, final String sec, final VersionCallback callback,
			final boolean containsConfig) {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
		// callback hears a result.
		if (task != null) {
			task.cancel(true);
		}

		task = new AsyncTask<Object, Object, VersionResult>() {

			@Override
			protected VersionResult doInBackground(Object... params) {
				return doRequest(params);
			}

			@Override
			protected void onPostExecute(VersionResult result) {
				handleResult(result);
			}

			protected void handleResult(VersionResult result) {
				super.onPostExecute(result);
				// Code 0 with a new version goes to onSuccess, code 0 without one goes to
				// onNoUpdate, and any other code goes to onError; a null result is only logged.
				if (result != null && callback != null) {
					if (result.code == 0
							&& result.data.getHasNewVersion()) {
						callback.onSuccess(result.data);
					} else if (result.code == 0) {
						callback.onNoUpdate();
					} else {
						callback.onError(result.code);
					}
				} else {
					Logger.error("HttpRequestManager", "getVersion result null.");
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			protected VersionResult doRequest(Object... params) {
				VersionResult result = new VersionResult();
				PostApkInfo postInfo = InfoCollect.getPostApkInfo(context);
				if (postInfo == null) {
					Logger.error("HttpRequestManager",
							"create PostApkInfo instance fail.");
					return null;
				}

				if (isCancelled()) {
					return null;
				}

				String jsonResult = null;
				try {
					// requestVersion always passes containsConfig false, so only the plain version
					// URL is used from there.
					jsonResult = HttpUtils.post(
							containsConfig
									? UpgradeUrls.getVersionWithConfigUrl()
									: UpgradeUrls.getVersionUrl(),
							postInfo.encrypt(key, sec), key, sec);
					Logger.debug("HttpRequestManager", "(respone)" + jsonResult);
					if (jsonResult != null
							&& jsonResult.equals("server_busy")) {
						// HttpUtils.post turns a 599 status into the text server_busy, which is
						// reported here as 2004.
						result.code = 2004;
						Logger.warn("HttpRequestManager", "(error) server_busy");
						return result;
					}
				} catch (IOException e) {
					e.printStackTrace();
					Logger.warn("HttpRequestManager", "(error) net error");
					result.code = 1000;
					return result;
				}

				// Replies that cannot be parsed give 1001; network failures above gave 1000.
				VersionData vdata = VersionDataParser.parse(jsonResult);
				if (vdata == null) {
					result.code = 1001;
					Logger.warn("HttpRequestManager", "parse VersionData error");
				} else {
					result.data = vdata;
					result.code = 0;
				}

				return result;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
	}

	/**
	 * Blocks on the network in the caller's thread. A null postInfo gives null, an IOException
	 * gives 1000 and failed parsing gives 1001; otherwise the data is returned with code left at
	 * 0.
	 */
	protected VersionResult fetchVersionSync(PostApkInfo postInfo, String key,
			String sec) {
		if (postInfo == null) {
			return null;
		}

		VersionResult result = new VersionResult();
		String jsonResult = null;
		try {
			jsonResult = HttpUtils.post(UpgradeUrls.getVersionUrl(),
					postInfo.encrypt(key, sec), key, sec);
			Logger.debug("HttpRequestManager", "JsonResult:" + jsonResult);
		} catch (IOException e) {
			e.printStackTrace();
			result.code = 1000;
			return result;
		}

		VersionData vdata = VersionDataParser.parse(jsonResult);
		if (vdata == null) {
			result.code = 1001;
		} else {
			result.data = vdata;
		}

		return result;
	}

	/**
	 * Every non-zero code leaves data null.
	 */
	public class VersionResult {

		public int code = 0;
		public VersionData data = null;
	}

}
