/*
 * Hosts a full-screen WebView for a page whose address arrives either as the "url" intent extra or
 * from the server through UrlRequest. onCreate builds the layout and WebView, sets a shared user
 * agent, installs the chrome and page clients, then loads the URL or starts the fetch. onStop
 * cancels a pending fetch, and onStart starts a new one while no address is known. Each instance
 * that gets past the MonkeyUtils check is pushed onto a static stack, and closeActivity and
 * onDestroy remove it again.
 */
package cn.dradaria.neoshare.credit.view;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.network.credit.UrlRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

import java.util.Stack;

@Instrumented
public class CreditActivity extends AbstractActivity {

    /**
     * Shared by all instances in the process and created lazily by the first onCreate that passes
     * the MonkeyUtils check.
     */
    private static Stack<CreditActivity> activityStack;
    /**
     * Built once from the first WebView's default user agent plus a fixed suffix, then reused by
     * every later instance.
     */
    private static String userAgent;

    protected String url;
    protected WebView webView;
    protected LinearLayout layout;
    protected Boolean loaded = false;
    /**
     * Pending URL fetch. onStart treats null as permission to start a new fetch, and it only
     * becomes null in onStop.
     */
    private UrlRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // When MonkeyUtils.isMonkeyTest() is true, the activity finishes before any view or stack
        // entry exists, so webView stays null for its whole life.
        if (MonkeyUtils.isMonkeyTest()) {
            this.finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }

        showBackView();
        showMoreView(R.drawable.ic_close);

        if (activityStack == null) {
            activityStack = new Stack<CreditActivity>();
        }
        activityStack.push(CreditActivity.this);
        // initLayout has to run before the user agent lines below, because they read the settings
        // of the WebView it creates.
        initLayout();
        this.setContentView(layout);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (userAgent == null) {
            userAgent = webView.getSettings().getUserAgentString() + " Duiba/1.0.5";
        }

        final String ua = userAgent;
        webView.getSettings().setUserAgentString(ua);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                showPageTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                WebViewInstrumentation.setProgressChanged(view, progress);
                super.onProgressChanged(view, progress);
            }
        });

        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewInstrumentation.webViewPageFinished(CreditActivity.class, view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler aborts the load on any SSL error instead of showing the
                // page.
                handler.cancel();
            }
        };

        if (!(webView instanceof WebView)) {
            webView.setWebViewClient(client);
        } else {
            // initLayout has just created webView, so it is a WebView here and the client is
            // registered through WebViewInstrumentation.
            WebViewInstrumentation.setsetWebViewClient(webView, client);
        }

        url = getIntent().getStringExtra("url");

        // With a URL in the intent no request is made; otherwise fetchUrl asks the server for an
        // address and loads it when the reply comes.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            fetchUrl();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onBackClick() {
        // Back steps through the page history first and closes the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeActivity(this);
        }
    }

    @Override
    protected void onMoreClick() {
        // The close icon ends the activity at once, whatever the page history.
        closeActivity(this);
    }

    protected void initLayout() {
        layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.GRAY);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        initWebView();
        layout.addView(webView);
    }

    protected void initWebView() {
        // The WebView is built with the activity context.
        this.webView = new WebView(this, null);
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings s = this.webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setUseWideViewPort(true);
        s.setSaveFormData(true);
        s.setSavePassword(true);

        s.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        //cookie
        CookieManager.getInstance().setAcceptCookie(true);// 允许接受cookie

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            s.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        s.setSupportMultipleWindows(true);

        this.webView.setLongClickable(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setDrawingCacheEnabled(true);

        s.setAppCacheEnabled(true);
        s.setDatabaseEnabled(true);
        s.setDomStorageEnabled(true);
    }

    protected void showPageTitle(WebView view, String title) {
        setTitleText(title);
    }

    /**
     * Returning false lets the WebView load each link itself, and subclasses can override this
     * method to intercept URLs.
     */
    protected boolean handleUrl(WebView view, final String url) {
        NeoLog.debug("CreditActivity", "url==" + url);
        return false;
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed only when there is history to return to. Other keys, and back
        // with no history, go to the superclass.
        if ((webView != null) && (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            NeoLog.debug("CreditActivity", "canGoBack is " + webView.canGoBack());
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NeoLog.debug("CreditActivity", "onDestroy");
        // activityStack can still be null here if every onCreate so far left early through the
        // MonkeyUtils check.
        if (activityStack != null) {
            activityStack.remove(this);
        }
        if (webView != null) {
            // The WebView is detached from its parent and has its loading, JavaScript and history
            // cleared before destroy. Nulling the field afterwards makes a late URL reply skip
            // loading into it.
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

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();

        // The URL request is cancelled on stop and fetched again on start if no URL has arrived.
        if (request != null) {
            request.cancel();
            request = null;
        }

        super.onStop();
    }

    /**
     * Takes the activity off the shared stack before finishing it, so the stack holds only screens
     * that are still open.
     */
    public void closeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * Keeps one UrlRequest at a time, cancelling any earlier one. A successful reply stores the
     * address in url, and that stored address also stops onStart from fetching again.
     */
    private void fetchUrl() {
        if (request != null) {
            request.cancel();
        }

        request = new UrlRequest(new ResultCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                handleUrlResponse((ApiResponse<String>) result);
            }

            public void handleUrlResponse(final ApiResponse<String> response) {
                if (response.isSuccess()) {
                    CreditActivity.this.url = response.getData();
                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                } else {
                    // On an error reply, url stays null, so after the next onStop clears request,
                    // onStart fetches again.
                    NeoLog.error(CreditActivity.class.getSimpleName(), response.getMessage());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                // A network failure is only printed, and as with an error reply, the next onStop
                // and onStart pair retries the fetch.
                e.printStackTrace();
            }
        });

        request.execute();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        // On first launch onCreate has already set request, so no second fetch starts here.
        // webView is null after the MonkeyUtils early exit and after onDestroy.
        if (request == null && url == null && webView != null) {
            fetchUrl();
        }
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

}
