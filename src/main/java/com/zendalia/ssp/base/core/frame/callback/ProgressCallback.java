/*
 * Callback that reports int progress for each URL, plus a separate finish notification.
 */
package com.zendalia.ssp.base.core.frame.callback;

public interface ProgressCallback {
	
	public void onProgress(String url, int progress);
	
	public void onFinish();
}
