package com.welvilio.agent.android.webview;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the APM agent's native JavaScript bridge, which hands each page view and script
 * error of a WebView to the agent's native library for its report; that library cannot be had.
 * This one writes them to the log and keeps the key (url) of each page view it was given.
 */
public final class WelvilioJavaScriptBridge {
	private static final String TAG = "WelvilioJsBridge";
	private static final WelvilioJavaScriptBridge INSTANCE = new WelvilioJavaScriptBridge();

	public final List<String> mPageKeyList = new ArrayList<String>();

	public static WelvilioJavaScriptBridge getInstance() {
		return INSTANCE;
	}

	public void release() {
		mPageKeyList.clear();
	}

	public void javascriptError(String message, String url, String line, String column, String stack,
			String file, long time, String extra) {
		Log.i(TAG, "js error " + message + " at " + url + ":" + line + ":" + column + " (" + time + ")");
	}

	public void logView(long navigationStart, long loadEventEnd, String url, String domContentLoaded,
			String unloadTime, String redirectTime, String cacheTime, String dnsTime, String connectTime,
			String requestTime, String responseTime, String domParsingTime, String loadEventTime,
			long domComplete, long domContentLoadedEventStart, long domContentLoadedEventEnd, String title,
			String referrer, long unloadEventEnd, long unloadEventStart, long redirectStart, long redirectEnd,
			long domainLookupStart, long domainLookupEnd, long fetchStart, long requestStart, long connectStart,
			long connectEnd, long responseStart, long responseEnd, long domLoading,
			long secureConnectionStart, long domInteractive, long loadEventStart) {
		mPageKeyList.add(url);
		Log.i(TAG, "view " + url + " loaded in " + (loadEventEnd) + " ms");
	}
}
