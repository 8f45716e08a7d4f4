/*
 * Android Handler bound to a supplied Looper that passes every message it receives to its
 * WebViewManager's handleMessage.
 */
package com.welvilio.agent.android.webview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class WebViewMessageHandler extends Handler{
	
	private WebViewManager owner;

	WebViewMessageHandler(WebViewManager manager, Looper looper) {
		super(looper);
		owner = manager;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		owner.handleMessage(msg);
	}
}
