/*
 * Gathers WebView monitoring data into concurrent queues that other components read back as lists.
 * Crash and performance callbacks become result beans, and page-data, XHR and JS-error JSON
 * strings are parsed with Gson into resource, error, page-info and XHR beans. Page timings and JS
 * errors are also forwarded to the JavaScript bridge. Page data flagged as an exception is parked
 * by URL until fixNavigationStarts replays it and stamps queued XHR beans with their page's
 * navigation start. A static resource summary links the two paths: resource parsing writes it, and
 * the next performance record turns it into element beans and resets it.
 */
package com.welvilio.agent.android.webview;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ReceivedData;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.data.WebviewElementsBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTimingBean;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.StringUtils;
import com.welvilio.core.Agent;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.BaseCollector;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WebViewCollector extends BaseCollector {
	/**
	 * Shared by all instances. Holds entries separated by StringUtils.SEPARATOR, each of the form
	 * name@rt@dr@fs@rspe. It is written by collectResources or setResourceSummary, and
	 * recordPerformance consumes it and then sets it back to "".
	 */
	private static String resourceSummary = "";

	private Queue<WebviewResultBean> resultQueue = null;

	private Queue<WebviewCrashBean> crashQueue = null;

	private Queue<WebViewInfoBean> infoQueue;

	private Queue<XhrDataBean> xhrQueue;

	private Queue<WebviewResourceBean> resourceQueue;

	private Queue<WebViewErrorBean> resourceErrorQueue;

	private Queue<WebViewErrorBean> jsErrorQueue;

	/**
	 * Exception page data keyed by URL, so a later entry for the same URL replaces the earlier
	 * one; it is replayed by fixNavigationStarts.
	 */
	private Map<String, WebViewPageData> pageDataMap;

	/**
	 * Page URL to that page's navigation start, filled from parsed page data and read to stamp XHR
	 * beans.
	 */
	private Map<String, Long> navigationStartMap;

	/**
	 * Every queue and map is concurrent so producers can add entries while the getters copy or
	 * drain them on another thread.
	 */
	public WebViewCollector(Agent agent) {
		super(agent);
		resultQueue = new ConcurrentLinkedQueue<WebviewResultBean>();
		crashQueue = new ConcurrentLinkedQueue<WebviewCrashBean>();
		infoQueue = new ConcurrentLinkedQueue<WebViewInfoBean>();
		xhrQueue = new ConcurrentLinkedQueue<XhrDataBean>();
		resourceQueue = new ConcurrentLinkedQueue<WebviewResourceBean>();
		resourceErrorQueue = new ConcurrentLinkedQueue<WebViewErrorBean>();
		jsErrorQueue = new ConcurrentLinkedQueue<WebViewErrorBean>();
		pageDataMap = new ConcurrentHashMap<String, WebViewPageData>();
		navigationStartMap = new ConcurrentHashMap<String, Long>();
	}

	@Override
	public final boolean startCollecting() {
		if (AgentConfig.debugEnabled) {
			log.debug("Webview started...isCollectorStarted == " + isCollectorStarted);
		}

		// The lock makes concurrent starts register with the shared manager only once; true is
		// returned even when the collector was already started.
		synchronized (this) {
			if (!isCollectorStarted) {
				WebViewManagerHolder.manager.registerCollector(this);
				isCollectorStarted = true;
			}

			return true;
		}
	}

	@Override
	public final boolean stopCollecting() {
		if (AgentConfig.debugEnabled) {
			log.debug("Webview stopped...");
		}

		// Only page data and navigation starts are cleared here; queued beans stay readable
		// through the getters. Resetting the flag lets a later startCollecting register again.
		WebViewManagerHolder.manager.unregisterCollector();
		WelvilioJavaScriptBridge.getInstance().release();
		clearPageData();
		isCollectorStarted = false;
		navigationStartMap.clear();
		return true;
	}

	/**
	 * The static registration methods below all delegate to the single shared manager, so they
	 * work whether or not any collector instance exists.
	 */
	public static void registerCrashListener(WebViewCrashInfo crashInfo) {
		WebViewManagerHolder.manager.registerCrashListener(crashInfo);
	}

	public static void registerPerfListener(WebViewPerfInfo perfInfo) {
		WebViewManagerHolder.manager.registerPerfListener(perfInfo);
	}

	/**
	 * Replaces the summary that the next recordPerformance call turns into element beans.
	 */
	public static void setResourceSummary(String resource) {
		resourceSummary = resource;
	}

	/**
	 * Polls until the queue is empty, so each crash is returned once; the null check skips a poll
	 * that finds nothing.
	 */
	private List<WebviewCrashBean> drainCrashes() {
		synchronized (this.crashQueue) {
			List<WebviewCrashBean> result = new ArrayList<WebviewCrashBean>();
			while (!this.crashQueue.isEmpty()) {
				WebviewCrashBean p = this.crashQueue.poll();
				if (p != null) {
					result.add(p);
				}
			}
			return result;
		}
	}

	public final List<WebviewCrashBean> getCrashes() {
		return drainCrashes();
	}

	/**
	 * Drains the same way as crashes, so each result bean is handed out only once.
	 */
	public final List<WebviewResultBean> getResults() {
		synchronized (this.resultQueue) {
			List<WebviewResultBean> result = new ArrayList<WebviewResultBean>();
			while (!this.resultQueue.isEmpty()) {
				WebviewResultBean t = this.resultQueue.poll();
				if (t != null) {
					result.add(t);
				}
			}

			return result;
		}

	}

	public static void clearJsPageKeys() {
		try {
			// Any exception from clearing the bridge's page-key list is ignored.
			WelvilioJavaScriptBridge.getInstance().mPageKeyList.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a crash bean from the crash info and queues it, replacing each missing field with
	 * fixed placeholder text; the error type is the text before the first colon of the dump's
	 * first line.
	 */
	final void recordCrash(WebViewCrashInfo crashInfo) {
		try {
			String errorDump = crashInfo.getErrorDump();
			long createTime = crashInfo.getCreateTime();
			String errorType = extractErrorName(errorDump);
			String webViewName = crashInfo.getWebViewName();
			String requestUrl = crashInfo.getRequestUrl();
			String causedBy = crashInfo.getCausedBy();
			String userAgent = crashInfo.getUserAgent();
			WebviewCrashBean bean = new WebviewCrashBean();
			// Milliseconds to microseconds, e.g. 1500 becomes 1500000.
			bean.mStartTimeUs = (createTime * 1000L);
			requestUrl = null == requestUrl ? "RequestUrl not defined" : requestUrl;
			webViewName = null == webViewName ? "WebviewName not defined" : webViewName;
			errorDump = null == errorDump ? "Errordump not defined" : errorDump;
			errorType = null == errorType ? "ExceptionName not defined" : errorType;
			causedBy = null == causedBy ? "CausedBy not defined" : causedBy;
			userAgent = null == crashInfo.getUserAgent() ? "UserAgent not defined" : userAgent;
			bean.mRequestUrl = requestUrl;
			bean.mWebviewName = webViewName;
			bean.mErrorDump = errorDump;
			bean.mErrorType = errorType;
			bean.mCausedBy = causedBy;
			bean.mUserAgent = userAgent;
			boolean result = this.crashQueue.offer(bean);

			if (AgentConfig.debugEnabled) {
				log.debug("offer mWebviewCrashBean " + result);
			}
		} catch (Exception e) {
			log.error("WebviewCollector createMetaJSError", e);
		}

		// Runs outside the try, so the listener is told data is ready even when building the bean
		// failed.
		if (this.listener != null) {
			this.listener.onDataReady();
		}
	}

	/**
	 * Turns one page's timing callback into a result bean. Durations are clamped by toClampedMs,
	 * absolute times are shifted onto the uptime-based scale computed below, and values are stored
	 * in microseconds.
	 */
	final void recordPerformance(WebViewPerfInfo perfInfo) {
		long currentTime = perfInfo.getLoadEventEnd();
		long interval = perfInfo.getTimestamp();
		int loadTimeMs2 = toClampedMs(perfInfo.getFirstPaintTime());
		int mUnloadTime2 = toClampedMs(perfInfo.getUnloadTime());
		int mRedirectTime2 = toClampedMs(perfInfo.getRedirectTime());
		int mAppCacheTime2 = toClampedMs(perfInfo.getAppCacheTime());
		int mDnsTime2 = toClampedMs(perfInfo.getDnsTime());
		int mConnectTime2 = toClampedMs(perfInfo.getConnectTime());
		int mRequestTime2 = toClampedMs(perfInfo.getRequestTime());
		int mResponseTime2 = toClampedMs(perfInfo.getResponseTime());
		int mDomLoadingTime2 = toClampedMs(perfInfo.getDomLoadingTime());
		int mPageRenderingTime2 = toClampedMs(perfInfo.getPageRenderingTime());
		long domContentLoaded2 = perfInfo.getDomContentLoadedEventEnd();
		long domLoadEnd2 = perfInfo.getDomComplete();
		long mSsltimUs2 = perfInfo.getSecureConnectionStart();

		// When loadEventEnd is 0 the end time is taken from domComplete, or from the current time
		// minus the timestamp if that is also 0. Example: domComplete 900 and
		// domContentLoadedEventEnd 700 give a rendering time of 200 and an end time of 900.
		if (currentTime == 0L) {
			if (domLoadEnd2 == 0L) {
				currentTime = System.currentTimeMillis() - interval;
				mPageRenderingTime2 = toClampedMs("" + (int) (currentTime - domContentLoaded2));
			} else {
				mPageRenderingTime2 = toClampedMs("" + (int) (domLoadEnd2 - domContentLoaded2));
				currentTime = domLoadEnd2;
			}
		}
		long mLocalTimeOffset = System.currentTimeMillis();
		long mLocalTimeInfTime = SystemClock.uptimeMillis();
		long offsetConfigUpTime = AgentConfig.getInstance().getUptimeOffset();
		// Example: uptime 50000, configured offset 10000 and wall clock minus timestamp 2000 give
		// a navigation start of 38000; the load time is that plus the end time.
		long navigationStart = mLocalTimeInfTime - offsetConfigUpTime - (mLocalTimeOffset - interval);
		long loadTimeMs = navigationStart + currentTime;

		// A first paint of -1 (unparsable) or 0 fails this check. So does any load time that is
		// not greater than first paint. In every such case the bean is dropped.
		if ((loadTimeMs > 0L) && (loadTimeMs2 > 0) && (loadTimeMs > loadTimeMs2)) {
			WebviewPerformanceTimingBean timing = new WebviewPerformanceTimingBean();
			timing.mNavigationStartMs = navigationStart;
			timing.mUnloadEventStartMs = perfInfo.getUnloadEventStart();
			timing.mUnloadEventEndMs = perfInfo.getUnloadEventEnd();
			timing.mRedirectStartMs = perfInfo.getRedirectStart();
			timing.mRedirectEndMs = perfInfo.getRedirectEnd();
			timing.mFetchStartMs = perfInfo.getFetchStart();
			timing.mDomainLookupStartMs = perfInfo.getDomainLookupStart();
			timing.mDomainLookupEndMs = perfInfo.getDomainLookupEnd();
			timing.mConnectStartMs = perfInfo.getConnectStart();
			timing.mConnectEndMs = perfInfo.getConnectEnd();
			timing.mSecureConnectionStartMs = mSsltimUs2;
			timing.mRequestStartMs = perfInfo.getRequestStart();
			timing.mResponseStartMs = perfInfo.getResponseStart();
			timing.mResponseEndMs = perfInfo.getResponseEnd();
			timing.mDomLoadingMs = perfInfo.getDomLoading();
			timing.mDomInteractiveMs = perfInfo.getDomInteractive();
			timing.mDomContentLoadedEventStartMs = perfInfo.getDomContentLoadedEventStart();
			timing.mDomContentLoadedEventEndMs = domContentLoaded2;
			timing.mDomCompleteMs = domLoadEnd2;
			timing.mLoadEventStartMs = perfInfo.getLoadEventStart();
			timing.mLoadEventEndMs = loadTimeMs;
			WebviewResultBean resultTiming = new WebviewResultBean();
			resultTiming.mStartTimeUs = (navigationStart * 1000L);
			resultTiming.mEndTimeUs = (loadTimeMs * 1000L);
			resultTiming.mWebviewName = perfInfo.getWebViewName();
			// The int cast holds because clamped values are at most 999000 ms, i.e. 999000000 µs,
			// which is below Integer.MAX_VALUE.
			resultTiming.mFirstPaintTimeUs = ((int) (loadTimeMs2 * 1000L));
			resultTiming.mUnloadTimeUs = ((int) (mUnloadTime2 * 1000L));
			resultTiming.mRedirectTimeUs = ((int) (mRedirectTime2 * 1000L));
			resultTiming.mCacheTimeUs = ((int) (mAppCacheTime2 * 1000L));
			resultTiming.mDnsTimeUs = ((int) (mDnsTime2 * 1000L));
			resultTiming.mConnectTimeUs = ((int) (mConnectTime2 * 1000L));
			resultTiming.mRequestTimeUs = ((int) (mRequestTime2 * 1000L));
			resultTiming.mResponseTimeUs = (int) (mResponseTime2 * 1000L);
			resultTiming.mDomLoadingTimeUs = (int) (mDomLoadingTime2 * 1000L);
			resultTiming.mPageRenderingTimeUs = (int) (mPageRenderingTime2 * 1000L);
			resultTiming.mRequestUrl = perfInfo.getRequestUrl();
			resultTiming.mResponseDataSize = 0;
			// Element times are relative, so they are shifted by this page's start in
			// microseconds.
			resultTiming.mWebViewElements = buildElements(resourceSummary, resultTiming.mStartTimeUs);

			// A secureConnectionStart of 0 means no SSL time. Otherwise it is connectEnd minus
			// secureConnectionStart, e.g. 120 and 80 give 40000 µs.
			if (mSsltimUs2 == 0L) {
				resultTiming.mSsltimeUs = 0L;
			} else {
				resultTiming.mSsltimeUs = (perfInfo.getConnectEnd() * 1000L - mSsltimUs2 * 1000L);
			}
			resultTiming.mWebviewPerformanceTiming = timing;
			// Reset in both branches so the next page never reuses this page's resources.
			resourceSummary = "";
			// Beans whose WebView name is "WebView@Class" are built but never queued.
			if (!"WebView@Class".equals(resultTiming.mWebviewName)) {
				boolean result = this.resultQueue.offer(resultTiming);
				if (AgentConfig.debugEnabled) {
					log.debug("offer webviewResultBuilder " + result);
				}
			}
		} else {
			if (AgentConfig.debugEnabled) {
				log.info("filter loadTime greater than firstPaintTime");
			}
			resourceSummary = "";
		}
	}

	/**
	 * Parses the summary into element beans. Fields are url@mime@x@start@end, so with
	 * collectResources' layout the times come from fs and rspe. Entries without exactly five
	 * fields, which includes any URL containing '@', are skipped, and so are entries with
	 * unparsable times.
	 */
	private static List<WebviewElementsBean> buildElements(String resource, long offset) {
		List<WebviewElementsBean> list = new ArrayList<WebviewElementsBean>();
		List<String> keys = new ArrayList<String>();

		if (resource != null) {
			String[] entries = resource.split(StringUtils.SEPARATOR);
			int entryCount = entries.length;

			for (int eleStart = 0; eleStart < entryCount; eleStart++) {
				String mResource = entries[eleStart];

				try {
					String[] entry = mResource.trim().split("@");
					if (entry.length != 5) {
						continue;
					}

					double startTime = Double.parseDouble(entry[3]);
					double endTime = Double.parseDouble(entry[4]);

					// Adding 0.5 before rounding pushes whole values up, e.g. 12.3 becomes 13 and
					// 12.0 becomes 13, so each becomes 13000 µs.
					long startTimeUs = Math.round(startTime + 0.5d) * 1000L;
					long endTimeUs = Math.round(endTime + 0.5d) * 1000L;

					WebviewElementsBean element = new WebviewElementsBean();
					element.mStartTimeUs = startTimeUs;
					element.mEndTimeUs = endTimeUs;
					element.mRequestUrl = entry[0];

					element.mMimeType = entry[1];
					// An entry with the same start, end and URL as one already kept is dropped.
					if (keys.contains(startTimeUs + "" + endTimeUs + entry[0])) {
						continue;
					}
					// An end before its start is collapsed to a zero-length element at the shifted
					// start.
					if (element.mStartTimeUs > element.mEndTimeUs) {
						element.mStartTimeUs += offset;
						element.mEndTimeUs = element.mStartTimeUs;
					} else {
						element.mStartTimeUs += offset;
						element.mEndTimeUs += offset;
					}

					list.add(element);
					keys.add(startTimeUs + "" + endTimeUs + entry[0]);
				} catch (Throwable t) {
				}
			}
		}
		return list;
	}

	/**
	 * Parses a millisecond string and clamps it: "-5" gives 999000, "75000" gives 60000, "300"
	 * gives 300, and unparsable text or null gives -1.
	 */
	private static int toClampedMs(String s) {
		int result = -1;
		try {
			long tmp = Long.parseLong(s);
			if (tmp < 0L) {
				result = 999000;
			} else {
				if (tmp > 60000L) {
					result = 60000;
				} else {
					result = (int) tmp;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the text before the first colon of the first line, e.g. "TypeError: x is undefined"
	 * gives "TypeError". An empty dump or a first line of just ":" gives "undefined", while ":abc"
	 * gives an empty string.
	 */
	private static String extractErrorName(String errorDump) {
		if (null == errorDump) {
			return "undefined";
		}

		InputStream ins = new ByteArrayInputStream(errorDump.getBytes(Charset.forName("utf8")));
		BufferedReader reader = new BufferedReader(new InputStreamReader(ins, Charset.forName("utf8")));

		try {
			String lineBuf = reader.readLine();
			if (null == lineBuf) {
				return "undefined";
			}
			String[] temp = lineBuf.split(":");
			return temp.length == 0 ? "undefined" : temp[0];
		} catch (IOException e) {
		}
		return "undefined";
	}

	public static void registerPageData(WebViewPageData data) {
		WebViewManagerHolder.manager.registerPageData(data);
	}

	public static void addPageFilter(String url) {
		WebViewManagerHolder.manager.addPageFilter(url);
	}

	public static void removePageFilter(String url) {
		WebViewManagerHolder.manager.removePageFilter(url);
	}

	public static void ignorePage(String requestUrl) {
		WebViewManagerHolder.manager.ignorePage(requestUrl);
	}

	/**
	 * The bean is queued before being forwarded to the bridge. A null result from Gson makes the
	 * queue add throw, which is caught and only logged.
	 */
	public final void reportJsError(String error) {
		try {
			WebViewErrorBean bean = new Gson().fromJson(error, WebViewErrorBean.class);
			this.jsErrorQueue.add(bean);
			WelvilioJavaScriptBridge.getInstance().javascriptError(bean.msg, bean.url, String.valueOf(bean.num),
					String.valueOf(bean.col), bean.stack, "", bean.time, "");
		} catch (Exception e) {
			log.error("parse webview error exception:", e);
		}
	}

	public final void addPageData(WebViewPageData data) {
		// Data with no URL is dropped. Exception pages are parked until fixNavigationStarts or
		// removePageData, and all other pages are parsed at once.
		if ((data != null) && (!StringUtils.isEmpty(data.url))) {
			if (data.isException)
				this.pageDataMap.put(data.url, data);
			else
				handleReceivedData(data.pageData, data.webViewName);
		}
	}

	/**
	 * Parses one page's JSON. Resources and embedded errors are queued first, so the info bean
	 * built afterwards snapshots those resources without removing them and drains the errors into
	 * its own list. Page data whose ns, fs or reqs is negative is rejected whole, and with no page
	 * section only resources (at navigation start 0) and errors are collected.
	 */
	private void handleReceivedData(String pageData, String webViewName) {
		try {
			ReceivedData receivedData = new Gson().fromJson(pageData, ReceivedData.class);
			List<ReceivedData.RDBean> rd = receivedData.getRD();
			ReceivedData.PDBean pd = receivedData.getPD();
			List<List<String>> ed = receivedData.getED();

			if ((pd != null) && ((pd.getNs() < 0L) || (pd.getFs() < 0) || (pd.getReqs() < 0))) {
				if (AgentConfig.debugEnabled) {
					log.warn("invalid  page data:" + pageData);
				}
			} else {
				long navigationStart = pd == null ? 0 : pd.getNs();
				collectResources(rd, navigationStart);
				collectErrors(ed);

				if (null != pd) {
					WebviewPerformanceTiming timing = new WebviewPerformanceTiming();
					timing.ns = pd.getNs();
					timing.fs = pd.getFs();
					timing.reqs = pd.getReqs();
					timing.rsps = pd.getRsps();
					timing.rspe = pd.getRspe();
					timing.dcles = pd.getDcles();
					timing.dclee = pd.getDclee();
					timing.di = pd.getDi();
					timing.dc = pd.getDc();
					timing.dl = pd.getDl();
					timing.les = pd.getLes();
					timing.lee = pd.getLee();
					timing.ues = pd.getUes();
					timing.uee = pd.getUee();
					timing.cs = pd.getCs();
					timing.ce = pd.getCe();
					timing.dls = pd.getDls();
					timing.dle = pd.getDle();
					timing.rds = pd.getRds();
					timing.rde = pd.getRde();
					timing.scs = pd.getScs();
					WebViewInfoBean infoBean = new WebViewInfoBean();
					infoBean.pvid = pd.getPvid();
					infoBean.url = pd.getUrl();
					infoBean.wn = webViewName;
					infoBean.wpt = timing;
					infoBean.wr = snapshotResources(false, false);
					infoBean.we = drainQueue(this.resourceErrorQueue, true);
					infoBean.jen = pd.getJen();
					infoBean.pfl = pd.getPfl();
					this.infoQueue.offer(infoBean);
					// Recorded so XHR beans from this page can be stamped with its navigation
					// start; a repeat URL overwrites the earlier value.
					this.navigationStartMap.put(infoBean.url, Long.valueOf(pd.getNs()));
					// Durations are passed as strings built from differences of paired fields,
					// e.g. rsps 300 and reqs 250 give "50".
					WelvilioJavaScriptBridge.getInstance().logView(timing.ns, timing.lee, pd.getUrl(),
							String.valueOf(timing.dcles), String.valueOf(timing.uee - timing.ues),
							String.valueOf(timing.rde - timing.rds), String.valueOf(timing.dls - timing.fs),
							String.valueOf(timing.dle - timing.dls), String.valueOf(timing.ce - timing.cs),
							String.valueOf(timing.rsps - timing.reqs), String.valueOf(timing.rspe - timing.rsps),
							String.valueOf(timing.dclee - timing.dl), String.valueOf(timing.lee - timing.dclee),
							timing.dc, timing.dcles, timing.dclee, "", "", timing.uee, timing.ues, timing.rds,
							timing.rde, timing.dls, timing.dle, timing.fs, timing.reqs, timing.cs, timing.ce,
							timing.rsps, timing.rspe, timing.dl, timing.scs, timing.di, timing.les);
				}
			}
		} catch (Exception e) {
			log.error("parse ReceivedData exception:", e);
		}
	}

	/**
	 * Stamps the XHR bean if its page's navigation start is already known. Otherwise the bean is
	 * queued unstamped for fixNavigationStarts to fill in, and a negative start is only warned
	 * about, not rejected.
	 */
	public final void addXhrData(String xhrData) {
		if (!StringUtils.isEmpty(xhrData)) {
			if (AgentConfig.debugEnabled) {
				log.debug("create meta xhr,curr thread:" + Thread.currentThread().getName());
				log.debug("create meta xhr:" + xhrData);
			}
			try {
				XhrDataBean xhrDataBean = new Gson().fromJson(xhrData, XhrDataBean.class);
				Long navigationStart = this.navigationStartMap.get(xhrDataBean.pageUrl);

				if (navigationStart != null) {
					xhrDataBean.timingNavigationStart = navigationStart.longValue();
					if (xhrDataBean.timingNavigationStart < 0L && AgentConfig.debugEnabled) {
						log.warn("invalid timing navigationStart:" + xhrDataBean.timingNavigationStart);
					}
				}
				this.xhrQueue.offer(xhrDataBean);
			} catch (Exception e) {
				log.error("parse xhr bean exception:", e);
			}
		}
	}

	/**
	 * Copies each resource into a bean carrying the page's navigation start and builds the summary
	 * alongside. The static summary is replaced only after the whole loop succeeds, so an
	 * exception midway leaves earlier beans queued but the old summary in place.
	 */
	private void collectResources(List<ReceivedData.RDBean> resourceBeans, long globalOffset) {
		if ((resourceBeans != null) && (!resourceBeans.isEmpty()))
			try {
				StringBuilder sb = new StringBuilder();
				for (ReceivedData.RDBean element : resourceBeans) {
					WebviewResourceBean bean = new WebviewResourceBean();
					bean.navigationStart = globalOffset;
					bean.st = element.getSt();
					bean.rt = element.getRt();
					bean.name = element.getName();
					bean.dr = element.getDr();
					bean.fs = element.getFs();
					bean.dls = element.getDls();
					bean.dle = element.getDle();
					bean.cs = element.getCs();
					bean.ce = element.getCe();
					bean.scs = element.getScs();
					bean.reqs = element.getReqs();
					bean.rsps = element.getRsps();
					bean.rspe = element.getRspe();
					bean.ts = element.getTs();
					bean.ens = element.getEns();
					bean.des = element.getDes();

					sb.append(element.getName() + "@" + element.getRt() + "@" + element.getDr() + "@" + element.getFs()
							+ "@" + element.getRspe() + StringUtils.SEPARATOR);
					this.resourceQueue.add(bean);
				}
				resourceSummary = sb.toString();
			} catch (Exception e) {
				log.error("add webview resource exception:", e);
			}
	}

	/**
	 * Each inner list is positional: 0 msg, 1 line, 2 col, 3 file, 4 num, 5 stack, 7 flag, 8 name,
	 * 9 time; index 6 is not read. A list shorter than ten items or with a non-numeric field is
	 * skipped silently.
	 */
	private void collectErrors(List<List<String>> errorList) {
		if (errorList != null) {
			for (List<String> errorInfo : errorList)
				try {
					WebViewErrorBean error = new WebViewErrorBean();
					error.pvid = " ";
					error.url = " ";
					error.msg = errorInfo.get(0);
					error.line = Integer.parseInt(errorInfo.get(1));
					error.col = Integer.parseInt(errorInfo.get(2));
					error.file = errorInfo.get(3);
					error.num = Integer.parseInt(errorInfo.get(4));
					error.stack = errorInfo.get(5);
					error.flag = Integer.parseInt(errorInfo.get(7));
					error.name = errorInfo.get(8);
					error.time = Long.parseLong(errorInfo.get(9));
					this.resourceErrorQueue.add(error);
				} catch (Exception e) {
				}
		}
	}

	/**
	 * With drain true it polls until empty, removing entries. With drain false it copies and
	 * leaves the queue unchanged.
	 */
	private static <T> List<T> drainQueue(Queue<T> queue, boolean drain) {
		List result = new ArrayList();
		if (drain) {
			while (!queue.isEmpty())
				result.add(queue.poll());
		} else {
			result.addAll(queue);
		}
		return result;
	}

	/**
	 * getResources, getPageInfos and getXhrData only copy, so the matching clear method must be
	 * called after sending, or the same items are returned again.
	 */
	public final void clearResources() {
		synchronized (this.resourceQueue) {
			this.resourceQueue.clear();
		}
	}

	public final void clearInfos() {
		synchronized (this.infoQueue) {
			this.infoQueue.clear();
		}
	}

	public final void clearXhrData() {
		synchronized (this.xhrQueue) {
			this.xhrQueue.clear();
		}
	}

	private List<WebViewErrorBean> drainJsErrors() {
		synchronized (this.jsErrorQueue) {
			return drainQueue(this.jsErrorQueue, true);
		}
	}

	public final List<WebviewResourceBean> getResources() {
		return snapshotResources(true, false);
	}

	/**
	 * Both branches copy without removing; forceRecycle only decides whether the copy is taken
	 * under the queue's lock.
	 */
	private List<WebviewResourceBean> snapshotResources(boolean forceRecycle, boolean drain) {
		if (forceRecycle) {
			synchronized (this.resourceQueue) {
				return drainQueue(this.resourceQueue, false);
			}
		}
		return drainQueue(this.resourceQueue, false);
	}

	public final List<WebViewInfoBean> getPageInfos() {
		synchronized (this.infoQueue) {
			return drainQueue(this.infoQueue, false);
		}
	}

	public final List<XhrDataBean> getXhrData() {
		synchronized (this.xhrQueue) {
			return drainQueue(this.xhrQueue, false);
		}
	}

	public final List<WebViewErrorBean> getJsErrors() {
		return drainJsErrors();
	}

	/**
	 * Returns the map's live values view, not a copy, so clearing the map also empties what was
	 * returned.
	 */
	private Collection<WebViewPageData> getPageDataValues() {
		synchronized (this.pageDataMap) {
			return this.pageDataMap.values();
		}
	}

	private void clearPageData() {
		synchronized (this.pageDataMap) {
			this.pageDataMap.clear();
		}
	}

	/**
	 * Replays each parked exception page, which records its navigation start, then clears them. It
	 * then stamps every queued XHR bean, overwriting earlier stamps, and returns without touching
	 * XHR beans when nothing was parked.
	 */
	public final void fixNavigationStarts() {
		Collection<WebViewPageData> values = getPageDataValues();
		if ((values != null) && (!values.isEmpty())) {
			for (WebViewPageData pageData : values) {
				handleReceivedData(pageData.pageData, pageData.webViewName);
			}
			clearPageData();
			synchronized (this.navigationStartMap) {
				for (XhrDataBean data : this.xhrQueue) {
					Long navigationStart = this.navigationStartMap.get(data.pageUrl);
					if (navigationStart != null) {
						data.timingNavigationStart = navigationStart.longValue();
					} else {
						// fall back to the https form of the page url
						if ((!StringUtils.isEmpty(data.pageUrl)) && (data.pageUrl.startsWith("http://"))) {
							String httpsUrl = "https://" + data.pageUrl.substring(7);
							navigationStart = this.navigationStartMap.get(httpsUrl);
						}
						// With neither URL matched, the current wall-clock time is used as the
						// navigation start.
						data.timingNavigationStart = (navigationStart == null ? System.currentTimeMillis()
								: navigationStart.longValue());

						if ((navigationStart == null) && (AgentConfig.debugEnabled))
							log.warn("no navigationStart for pageUrl:" + data.pageUrl);
					}
				}
			}
		}
	}

	/**
	 * Drops a parked exception page so fixNavigationStarts will not replay it.
	 */
	public final void removePageData(String url) {
		if (!StringUtils.isEmpty(url)) {
			synchronized (this.pageDataMap) {
				WebViewPageData data = this.pageDataMap.remove(url);
				if (AgentConfig.debugEnabled)
					log.debug("remove exception page data success:" + (data != null) + "\npage data:"
							+ (data == null ? null : data.pageData));
			}
		}
	}
}
