/*
 * Shows a web page in a WebView for a certification flow and closes itself once a page starts
 * loading an address ending in "bind_success". onCreate reads the "url" and "from" extras, picks
 * the title and calls initWebView. initWebView builds the WebView, gives it the JsBridge and the
 * webViewClient field, and loads the address. Page script can read the stored access key and the
 * API client key through the bridge. onDestroy detaches and destroys the WebView, and the
 * lifecycle overrides report each step to ActivityInfo.
 */
package cn.dradaria.neoshare.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class CertificationActivity extends AbstractActivity {
    private static final String TAG = CertificationActivity.class
                    .getSimpleName();
    /**
     * Address from the "url" intent extra; initWebView may rewrite it, and
     * shouldOverrideUrlLoading compares each link's host against it.
     */
    private String url;
    private String from;
    /**
     * Created in initWebView and set back to null in onDestroy, so the cleanup there runs at most
     * once.
     */
    private WebView webView;
    class JsBridge {
        JsBridge() {
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getTokenId() {
            NeoLog.info(TAG, "getTokenId");
            // The key is fetched from AccountPrefs on every call rather than cached, so the page
            // gets the value stored at that moment.
            return AccountPrefs.getAccessKey(CertificationActivity.this);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getAuthTokenId() {
            NeoLog.info(TAG, "getAuthTokenId");
            return ApiConfig.clientKey;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certification_layout);
        // Under a monkey test the screen closes at once; the trace is ended before returning so
        // its start and end stay paired.
        if(MonkeyUtils.isMonkeyTest()){
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        
        showBackView();
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        from = intent.getStringExtra("from");
        // Only "show_certification" and "show_more" set a title; any other value, or a missing
        // extra, keeps whatever title the base screen shows.
        if ("show_certification".equals(from)) {
            setTitleText(R.string.certification_title);
        } else if ("show_more".equals((from))) {
            setTitleText(R.string.certification_more_title);
        }
        initWebView();
        ActivityInfo.endTraceActivity(getClass().getName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // 先从父布局移除，再停止加载并销毁
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The WebView is created here and placed in the R.id.webview FrameLayout; onDestroy later
        // takes it back out of that parent.
        webView = new WebView(this, null);
        FrameLayout webviewContainer = (FrameLayout) findViewById(R.id.webview);
        webviewContainer.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE makes every load fetch the page from the network instead of a stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultFontSize(15);
        WebSettings.ZoomDensity cur = getZoomDensity();
        webView.getSettings().setDefaultZoom(cur);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NORMAL);
        // The bridge is added before loadUrl, so the first page can already call it.
        webView.addJavascriptInterface(new JsBridge(), "androidJs");
        // From Lollipop on, http resources inside an https page are blocked; older releases keep
        // their own default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                            WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (!(webView instanceof WebView)) {
            webView.setWebViewClient(webViewClient);
        } else {
            WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        }

        // Only addresses containing "ufoto" go through CommonUtils.toHttps; an empty or null url
        // skips this and is passed to loadUrl as it is.
        if(!TextUtils.isEmpty(url) && url.contains("ufoto")){
            url = CommonUtils.toHttps(url);
        }
        webView.loadUrl(url);

    }
    /**
     * Maps screen density to a zoom density: high gives FAR, medium MEDIUM and low CLOSE. Any
     * other density, such as 320 dpi, keeps the starting MEDIUM.
     */
    private WebSettings.ZoomDensity getZoomDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WebSettings.ZoomDensity cur = WebSettings.ZoomDensity.MEDIUM;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                cur = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                cur = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                cur = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                break;
        }
        return cur;
    }
    
    /**
     * Assigned during construction, before onCreate runs, so it already exists when initWebView
     * registers it.
     */
    private WebViewClient webViewClient = new SslCheckWebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            NeoLog.info(TAG, "webview:onPageFinished:"+url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            NeoLog.info(TAG, "webview:onPageStarted->"+url);
            super.onPageStarted(view, url, favicon);
            // Checked when a navigation starts, so the toast and finish happen as the page begins
            // loading. For example, ".../bind_success" matches, but ".../bind_success?x=1" does
            // not.
            if (url.endsWith("bind_success")) {
                ToastUtil.showToast(R.string.certification_success);
                finish();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                        SslError error) {
            NeoLog.info(TAG, "webview:onReceivedSslError:");
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
            NeoLog.info(TAG, "webview:onReceivedError:"+failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            NeoLog.info(TAG, "webview:shouldOverrideUrlLoading:"+url);
            if (url != null) {
                // Only the site this screen opened stays here with the bridge; others go to the browser.
                Uri link = Uri.parse(url);
                if (TextUtils.equals(link.getHost(), Uri.parse(CertificationActivity.this.url).getHost()))
                    view.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
            }
            return true;
        }
    };

    /**
     * Reached from onCreate, from onPageStarted and from the back view; the finish is reported
     * after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }
    /**
     * Each lifecycle override wraps or follows its super call with the matching ActivityInfo
     * report.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }
    @Override
    public void onStart() {
    	ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
