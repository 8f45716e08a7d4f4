/*
 * Callback with a single no-argument notification that drawing is ready.
 */
package com.zendalia.ssp.base.core.frame.callback;

/**
 * 画图准备回调
 */

public interface ReadyCallback {
	void onReady();
}
