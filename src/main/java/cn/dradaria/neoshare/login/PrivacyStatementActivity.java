/*
 * Shows a web page, such as a privacy statement, whose address arrives as the "url" intent extra,
 * inside a WebView that is created in code and added to a layout container. onCreate normalises
 * the address and builds the WebView, and onResume loads it, clearing the cache first when the
 * system locale differs from the one stored last time. Link taps are routed through the custom
 * WebViewClient: phone and mail links open other apps, other links load in place, and downloads
 * are handed to an external viewer. The pageLoading flag is shared between page-finish and
 * download callbacks. onDestroy detaches and destroys the WebView.
 */
package cn.dradaria.neoshare.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

import java.util.Locale;

@Instrumented
public class PrivacyStatementActivity extends AbstractActivity implements View.OnClickListener {
    private final String TAG = PrivacyStatementActivity.class.getSimpleName();
    private WebView webView;
    private String url;
    /**
     * Starts true and is cleared by the first onPageFinished or by the first download shown as a
     * tip, so only a download that arrives before any page finishes shows the tip.
     */
    private boolean pageLoading = true;
    private TextView downloadTipView;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle method is bracketed by ActivityInfo trace calls, so every exit path of
        // onCreate ends its trace.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState,false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_statement_view);
        // When MonkeyUtils.isMonkeyTest() is true the activity closes immediately, and the WebView
        // is never created.
        if (MonkeyUtils.isMonkeyTest()) {
            finish();
            ActivityInfo.endTraceActivity(this.getClass().getName());
        } else {
            url = getIntent().getStringExtra("url");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            initWebView();
            setStatusBarColor(XApplication.getXResource().getColor(R.color.white));
            ActivityInfo.endTraceActivity(this.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
        super.onResume();
        // Runs on every resume, so the page is reloaded from url each time the activity returns to
        // the foreground, including after links changed url.
        if (isLocaleChanged()) {
            NeoLog.debug(TAG, "change locale load url");
            webView.clearCache(true);
        }
        webView.loadUrl(url);
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * Returns true only when a stored locale exists and differs from the current one, saving the
     * new value. On first run nothing is stored, so it saves the current value and returns false.
     * Example: stored "en-US", now "fr-FR", so it stores "fr-FR" and returns true.
     */
    private boolean isLocaleChanged() {
        String lastLanguage = SecurePrefs.getPrivateString(this, "key_last_system_locale", "");
        String curLanguage = currentLocale();
        boolean changed = false;
        if (!TextUtils.isEmpty(lastLanguage)) {
            if (!lastLanguage.equals(curLanguage)) {
                changed = true;
                SecurePrefs.putPrivateString(this, "key_last_system_locale", curLanguage);
            }
        } else {
            SecurePrefs.putPrivateString(this, "key_last_system_locale", curLanguage);
        }
        return changed;
    }

    /**
     * Builds a language-country key from the default Locale, e.g. "en" and "US" give "en-US". An
     * empty country gives "en-".
     */
    private String currentLocale() {
        Locale curLocale = Locale.getDefault();
        return curLocale.getLanguage() + "-" + curLocale.getCountry();
    }

    private void initWebView() {
        // The WebView is built in code rather than inflated, which lets onDestroy remove it from
        // the container and destroy it on its own.
        webView = new WebView(this, null);
        downloadTipView = (TextView)findViewById(R.id.webview_download);
        container = (FrameLayout)findViewById(R.id.fl_privacy_statement_container);
        container.addView(webView);
        // Currently only logs, so calling it here and after navigation has no visible effect.
        updateBackStatus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultFontSize(15);
        // Picks the default zoom from the screen density. See getZoomDensity.
        ZoomDensity density = getZoomDensity();
        webView.getSettings().setDefaultZoom(density);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        // Mixed-content mode exists only from Lollipop on, so older devices keep their default
        // behaviour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        LogUtil2.logErrorTag("zpy","loadurl:" + url);
        // This runs before onResume's loadUrl, so any rewrite by CommonUtils.toHttps is what
        // actually loads.
        if (!TextUtils.isEmpty(url) &&
            url.contains("ufoto")) {
            url = CommonUtils.toHttps(url);
        }
        // Passes webViewClient to the instrumentation helper instead of setting it directly. Both
        // listener fields are already initialised here, because field initialisers run before
        // onCreate.
        WebViewInstrumentation.setsetWebViewClient(webView,webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);
    }

    /**
     * Maps density buckets: high gives FAR, low gives CLOSE, medium gives MEDIUM. Any other
     * bucket, for example 320 dpi, falls through the switch and keeps the MEDIUM default.
     */
    private ZoomDensity getZoomDensity() {
        ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = ZoomDensity.FAR;
                break;
                
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = ZoomDensity.CLOSE;
                break;
                
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = ZoomDensity.MEDIUM;
                break;
        }
        return zoomDensity;
    }

    private WebViewClient webViewClient = new SslCheckWebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtil2.logErrorTag("zpy","webview:onLoadResource");
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil2.logErrorTag("zpy", "webview:onPageFinished");
            // Marks loading as finished, so later downloads keep the WebView visible instead of
            // showing the tip.
            pageLoading = false;
            updateBackStatus();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil2.logErrorTag("zpy", "webview:onPageStarted->" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil2.logErrorTag("zpy", "webview:onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            LogUtil2.logErrorTag("zpy", "webview:onReceivedHttpAuthRequest");
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            LogUtil2.logErrorTag("zpy", "webview:onReceivedLoginRequest");
            super.onReceivedLoginRequest(view, realm, account, args);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil2.logErrorTag("zpy", "webview:shouldOverrideUrlLoading");
            if (url != null && !url.startsWith("neoshare://")) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);

                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url.replace("%40", "@")));
                    startActivity(intent);
                } else {
                    // Storing the new url means the next onResume reloads this page rather than
                    // the original one.
                    PrivacyStatementActivity.this.url = url;
                    view.loadUrl(url);
                }
            }
            return true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView webView, String newTitle) {
            super.onReceivedTitle(webView, newTitle);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            WebViewInstrumentation.setProgressChanged(view, newProgress);
            super.onProgressChanged(view, newProgress);
        }

    };
    
    /**
     * A download that starts while pageLoading is true replaces the container with the tip text
     * and clears the flag. Later downloads restore the container. In both cases the download
     * address is offered to an external viewer.
     */
    private DownloadListener downloadListener = new DownloadListener(){

        @Override
        public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            LogUtil2.logErrorTag("zpy", "arg0:" + downloadUrl);
            LogUtil2.logErrorTag("zpy", "download:" + url);
            if(pageLoading) {
                downloadTipView.setVisibility(View.VISIBLE);
                downloadTipView.setText(R.string.webview_download);
                container.setVisibility(View.GONE);
                pageLoading = false;
            } else {
                downloadTipView.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(downloadUrl);
            // When no app can handle the view intent, the ActivityNotFoundException is caught and
            // only logged, so the activity stays open.
            if (content_url != null) {
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil2.logErrorTag("zpy", "no activity to view:" + downloadUrl);
                }
            }
        }
        
    };

    /**
     * Refresh reloads the current page. The bottom back button steps back in WebView history when
     * possible and otherwise does nothing. The top back button closes the activity.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v,this);
        switch (v.getId()) {
            case R.id.webview_refresh:
                webView.reload();
                break;
            case R.id.webview_bottom_back:
                if (webView.canGoBack()) {
                    LogUtil2.logErrorTag("zpy", "webview_bottom_back:canGoBack");
                    webView.goBack();
                }
                updateBackStatus();
                break;
            case R.id.webview_top_back:
                finish();

                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed only while the WebView has history. Otherwise the key goes to the
        // superclass unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            LogUtil2.logErrorTag("zpy", "onKeyDown");
            webView.goBack();
            updateBackStatus();
            ret = true;
        } else {
            LogUtil2.logErrorTag("zpy", "onKeyDown 2");
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;

    }

    private void updateBackStatus() {
        LogUtil2.logErrorTag("zpy", "setBackwordImageStatus");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from its parent before being stopped and destroyed, and the
            // field is set to null afterwards so the block runs only once.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            // destroy WebView
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The finish event is recorded after super.finish(), which also covers the early finish in
     * onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
