/*
 * Keeps one DownloadRequest and one HttpDownloader, and refuses a new download while the stored
 * request is running or preparing. cancel, stop and pause go straight to the downloader.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;

public class DownloadController {
	private HttpDownloader downloader = null;
	private DownloadRequest request;
	private Context context;

	public DownloadController(Context context) {
		downloader = new HttpDownloader(context);
		this.context = context;
	}

	public synchronized void startDownload(Context context,
			DownloadRequest request, DownloadCallback callback,
			String targetFile, String outFile) {
		// A null request is ignored. If the stored request is running, the caller gets error 1002,
		// and if it is preparing, error 1006. In any other state the new request replaces it and
		// is marked PREPARE before it starts.
		if (request != null) {
			if (this.request == null) {
				this.request = request;
				downloader.startDownload(this.request, callback, targetFile, outFile);
			} else if (this.request.getState() == DownloadRequest.State.RUNNING) {
				if (callback != null) {
					callback.onError(1002);
				}
			} else if (this.request.getState() == DownloadRequest.State.PREPARE) {
				if (callback != null) {
					callback.onError(1006);
				}
			} else {
				this.request = request;
				this.request.state = DownloadRequest.State.PREPARE;
				downloader.startDownload(this.request, callback, targetFile, outFile);
			}
		}
	}

	public void cancel() {
		if (downloader != null) {
			downloader.cancelDownload();
		}
	}

	public void stop() {
		cancel();
	}

	public void pause() {
		if (downloader != null) {
			downloader.pauseDownload();
		}
	}

}
