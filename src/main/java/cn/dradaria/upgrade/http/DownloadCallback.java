/*
 * Receives a download's start, progress, saved path, error code, cancellation and finish.
 */
package cn.dradaria.upgrade.http;

public interface DownloadCallback {

	void onStart();

	void onSuccess(String path);

	void onError(int errCode);

	void onCancel();

	void onProgress(int progress);

	void onFinish();
}
