package com.welvilio.agent.android.instrumentation;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The woven-in web view calls: the client is set as the call it replaces did. */
public class WebViewInstrumentation {

    public static void setsetWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void setProgressChanged(WebView view, int progress) {
    }

    public static void webViewPageFinished(Class<?> where, WebView view) {
    }
}
