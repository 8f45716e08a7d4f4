/*
 * Holds the single WebViewManager instance shared by all collector calls, created when this class
 * initializes.
 */
package com.welvilio.agent.android.webview;

final class WebViewManagerHolder {
	static final WebViewManager manager = new WebViewManager();
}
