/*
 * A WebView whose two constructors both call initSettings. Those settings turn on JavaScript and
 * DOM storage, allow zoom without on-screen controls, pick a default zoom from screen density and
 * refuse mixed content on API 21 and later. Its client intercepts every navigation: http and https
 * are loaded by the view itself, native URIs go to the WebViewCallback, and other schemes are
 * dropped. Page start and finish events maintain the flag isLoading reports, and the chrome client
 * forwards page titles.
 */
package cn.dradaria.neoshare.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;

import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class H5WebView extends WebView {
    /**
     * May be null; every use checks it first, so events before setCallback are dropped.
     */
    private WebViewCallback callback;
    /**
     * True between onPageStarted and onPageFinished; read by H5WebActivity before calling page
     * JavaScript.
     */
    private boolean loading;

    public void setCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    public boolean isLoading() {
        return loading;
    }

    public H5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public H5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }
    
    /**
     * Low density gives CLOSE, medium MEDIUM and high FAR; any other density, such as xhdpi, keeps
     * the MEDIUM default.
     */
    private ZoomDensity getZoomDensity() {
        int density = getResources().getDisplayMetrics().densityDpi;
        ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            zoomDensity = ZoomDensity.CLOSE;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            zoomDensity = ZoomDensity.MEDIUM;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            zoomDensity = ZoomDensity.FAR;
            break;
        }
        return zoomDensity;
    }

    private void initSettings() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultFontSize(15);
        ZoomDensity zoomDensity = getZoomDensity();
        settings.setDefaultZoom(zoomDensity);
        // A wide viewport with overview mode lays a page out at its declared width and zooms out
        // to fit it on screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        String userAgentString = settings.getUserAgentString();
        // The suffix is appended to the platform default user agent each time a view is
        // constructed.
        settings.setUserAgentString(userAgentString + " android");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (callback != null) {
                    callback.onTitleChanged(title);
                }
            }
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress goes to the instrumentation helper before the base handling.
                WebViewInstrumentation.setProgressChanged(view, newProgress);
                super.onProgressChanged(view, newProgress);
            };
        });
        SslCheckWebViewClient sslCheckWebViewClient = new SslCheckWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if ("http".equalsIgnoreCase(scheme)) {
                    url = url.replace("http", "https");
                    NeoLog.debug("h5dev", ""+url);
                    loadUrl(url);
                } else if ("https".equalsIgnoreCase(scheme)) {
                    loadUrl(url);
                } else if ("native".equalsIgnoreCase(scheme)
                        && "native".equalsIgnoreCase(host)) {
                    if (callback != null) {
                        callback.onUriRequested(uri);
                    }
                }
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                NeoLog.info("h5dev", "onPageStarted");
                super.onPageStarted(view, url, favicon);
                // Set after the base call; onPageFinished clears it again.
                loading = true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                NeoLog.info("h5dev", "onPageFinished");
                super.onPageFinished(view, url);
                loading = false;
            }
        };
        if (!(this instanceof WebView)) {
            setWebViewClient(sslCheckWebViewClient);
        } else {
            WebViewInstrumentation.setsetWebViewClient((WebView) this, sslCheckWebViewClient);
        }
    }

    /**
     * Declared without a modifier, so only code in this package can implement it; H5WebActivity
     * does.
     */
    interface WebViewCallback {
        void onUriRequested(Uri mUri);

        void onTitleChanged(String title);
    }
}
