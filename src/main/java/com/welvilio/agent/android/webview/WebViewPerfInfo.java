package com.welvilio.agent.android.webview;

/**
 * A page load's performance as a page reports it: its WebView and url, when it started (ms since
 * the epoch), the navigation timing marks (ms after that) and the phase durations (ms, as text).
 */
public class WebViewPerfInfo {
    private String webViewName;
    private String requestUrl;
    private long timestamp;
    private long loadEventEnd;
    private long domContentLoadedEventEnd;
    private long domComplete;
    private long secureConnectionStart;
    private long unloadEventStart;
    private long unloadEventEnd;
    private long redirectStart;
    private long redirectEnd;
    private long fetchStart;
    private long domainLookupStart;
    private long domainLookupEnd;
    private long connectStart;
    private long connectEnd;
    private long requestStart;
    private long responseStart;
    private long responseEnd;
    private long domLoading;
    private long domInteractive;
    private long domContentLoadedEventStart;
    private long loadEventStart;
    private String firstPaintTime;
    private String unloadTime;
    private String redirectTime;
    private String appCacheTime;
    private String dnsTime;
    private String connectTime;
    private String requestTime;
    private String responseTime;
    private String domLoadingTime;
    private String pageRenderingTime;

    public String getWebViewName() {
        return webViewName;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getLoadEventEnd() {
        return loadEventEnd;
    }

    public long getDomContentLoadedEventEnd() {
        return domContentLoadedEventEnd;
    }

    public long getDomComplete() {
        return domComplete;
    }

    public long getSecureConnectionStart() {
        return secureConnectionStart;
    }

    public long getUnloadEventStart() {
        return unloadEventStart;
    }

    public long getUnloadEventEnd() {
        return unloadEventEnd;
    }

    public long getRedirectStart() {
        return redirectStart;
    }

    public long getRedirectEnd() {
        return redirectEnd;
    }

    public long getFetchStart() {
        return fetchStart;
    }

    public long getDomainLookupStart() {
        return domainLookupStart;
    }

    public long getDomainLookupEnd() {
        return domainLookupEnd;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public long getConnectEnd() {
        return connectEnd;
    }

    public long getRequestStart() {
        return requestStart;
    }

    public long getResponseStart() {
        return responseStart;
    }

    public long getResponseEnd() {
        return responseEnd;
    }

    public long getDomLoading() {
        return domLoading;
    }

    public long getDomInteractive() {
        return domInteractive;
    }

    public long getDomContentLoadedEventStart() {
        return domContentLoadedEventStart;
    }

    public long getLoadEventStart() {
        return loadEventStart;
    }

    public String getFirstPaintTime() {
        return firstPaintTime;
    }

    public String getUnloadTime() {
        return unloadTime;
    }

    public String getRedirectTime() {
        return redirectTime;
    }

    public String getAppCacheTime() {
        return appCacheTime;
    }

    public String getDnsTime() {
        return dnsTime;
    }

    public String getConnectTime() {
        return connectTime;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public String getDomLoadingTime() {
        return domLoadingTime;
    }

    public String getPageRenderingTime() {
        return pageRenderingTime;
    }
}
