package com.welvilio.agent.android.instrumentation;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvilio.agent.android.webview.WebViewCollector;
import com.welvilio.agent.android.webview.WebViewPageData;

/**
 * The woven-in web view calls: the client is set as the call it replaces did; when a page has
 * loaded, its timing script reports the page's navigation and resource timing to the WebView
 * collector.
 */
public class WebViewInstrumentation {

    /**
     * Reads the page's navigation timing (marks in ms after navigationStart) and resource timing in
     * the form of {@code ReceivedData}; null where the page has no performance timing.
     */
    static final String PAGE_TIMING_SCRIPT = "(function(){var p=window.performance;"
            + "if(!p||!p.timing){return null;}var t=p.timing,s=t.navigationStart;"
            + "function r(v){return v?v-s:0;}"
            + "var d={ns:s,fs:r(t.fetchStart),reqs:r(t.requestStart),rsps:r(t.responseStart),"
            + "rspe:r(t.responseEnd),dcles:r(t.domContentLoadedEventStart),dclee:r(t.domContentLoadedEventEnd),"
            + "di:r(t.domInteractive),dc:r(t.domComplete),dl:r(t.domLoading),les:r(t.loadEventStart),"
            + "lee:r(t.loadEventEnd),ues:r(t.unloadEventStart),uee:r(t.unloadEventEnd),cs:r(t.connectStart),"
            + "ce:r(t.connectEnd),dls:r(t.domainLookupStart),dle:r(t.domainLookupEnd),rds:r(t.redirectStart),"
            + "rde:r(t.redirectEnd),scs:r(t.secureConnectionStart),pvid:String(s),url:location.href,jen:0,pfl:0};"
            + "var e=p.getEntriesByType?p.getEntriesByType('resource'):[];"
            + "var rd=e.map(function(x){return {st:x.startTime,rt:x.initiatorType,name:x.name,dr:x.duration,"
            + "fs:x.fetchStart,dls:x.domainLookupStart,dle:x.domainLookupEnd,cs:x.connectStart,ce:x.connectEnd,"
            + "scs:x.secureConnectionStart,reqs:x.requestStart,rsps:x.responseStart,rspe:x.responseEnd,"
            + "ts:x.transferSize||0,ens:x.encodedBodySize||0,des:x.decodedBodySize||0};});"
            + "return {PD:d,RD:rd,ED:[]};})()";

    public static void setsetWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void setProgressChanged(final WebView view, int progress) {
        if (progress < 100) {
            return;
        }
        final String url = view.getUrl();
        final String webViewName = view.getClass().getName();
        view.evaluateJavascript(PAGE_TIMING_SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String pageData) {
                if (pageData != null && !"null".equals(pageData)) {
                    WebViewCollector.registerPageData(new WebViewPageData(url, pageData, webViewName, false));
                }
            }
        });
    }

    public static void webViewPageFinished(Class<?> where, WebView view) {
    }
}
