package com.welvilio.agent.android.webview;

import android.os.HandlerThread;
import android.os.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands what pages report (timing data, performance, crashes) to the registered collector, one at a
 * time on a thread of its own; pages whose url is filtered or ignored are left out, and with no
 * collector registered nothing is kept.
 */
final class WebViewManager {
	private static final int PAGE_DATA = 1;
	private static final int PERFORMANCE = 2;
	private static final int CRASH = 3;

	private volatile WebViewCollector collector;
	private final Set<String> ignoredPages = Collections.synchronizedSet(new HashSet<String>());
	private final WebViewMessageHandler handler;

	WebViewManager() {
		HandlerThread thread = new HandlerThread("welvilio-webview");
		thread.start();
		handler = new WebViewMessageHandler(this, thread.getLooper());
	}

	void registerCollector(WebViewCollector collector) {
		this.collector = collector;
	}

	void unregisterCollector() {
		collector = null;
	}

	void registerPageData(WebViewPageData data) {
		handler.obtainMessage(PAGE_DATA, data).sendToTarget();
	}

	void registerPerfListener(WebViewPerfInfo perfInfo) {
		handler.obtainMessage(PERFORMANCE, perfInfo).sendToTarget();
	}

	void registerCrashListener(WebViewCrashInfo crashInfo) {
		handler.obtainMessage(CRASH, crashInfo).sendToTarget();
	}

	void addPageFilter(String url) {
		ignoredPages.add(url);
	}

	void removePageFilter(String url) {
		ignoredPages.remove(url);
	}

	void ignorePage(String requestUrl) {
		ignoredPages.add(requestUrl);
	}

	void handleMessage(Message msg) {
		WebViewCollector current = collector;
		if (current == null) {
			return;
		}
		switch (msg.what) {
		case PAGE_DATA:
			WebViewPageData data = (WebViewPageData) msg.obj;
			if (!ignoredPages.contains(data.url)) {
				current.addPageData(data);
			}
			break;
		case PERFORMANCE:
			WebViewPerfInfo perfInfo = (WebViewPerfInfo) msg.obj;
			if (!ignoredPages.contains(perfInfo.getRequestUrl())) {
				current.recordPerformance(perfInfo);
			}
			break;
		case CRASH:
			current.recordCrash((WebViewCrashInfo) msg.obj);
			break;
		default:
			break;
		}
	}
}
