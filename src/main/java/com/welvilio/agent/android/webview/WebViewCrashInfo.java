package com.welvilio.agent.android.webview;

/**
 * A WebView crash as the page reports it: the error dump, when (ms since the epoch), the WebView
 * and page, the cause and the user agent.
 */
public class WebViewCrashInfo {
    private String errorDump;
    private long createTime;
    private String webViewName;
    private String requestUrl;
    private String causedBy;
    private String userAgent;

    public String getErrorDump() {
        return errorDump;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getWebViewName() {
        return webViewName;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getCausedBy() {
        return causedBy;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
