package com.welvilio.agent.android.webview;

/**
 * What a page's timing script reported (JSON in the form of {@code ReceivedData}), with the page's
 * url and WebView; an exception page waits for {@link WebViewCollector#fixNavigationStarts()}.
 */
public class WebViewPageData {
    final String url;
    final String pageData;
    final String webViewName;
    final boolean isException;

    public WebViewPageData(String url, String pageData, String webViewName, boolean isException) {
        this.url = url;
        this.pageData = pageData;
        this.webViewName = webViewName;
        this.isException = isException;
    }
}
