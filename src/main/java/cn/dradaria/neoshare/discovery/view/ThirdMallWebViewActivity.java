/*
 * Hosts a full-screen WebView that loads the URL passed in the launching Intent's "url" extra and
 * connects that page to native payment and navigation. onCreate builds the view tree and wires a
 * chrome client for file picking, alerts and progress. It also wires a navigation client,
 * registers JsInterface under the name "YaChang", and then loads the URL. Each bridge call first
 * checks that the page now shown has the same host as the start URL, and then either opens
 * YaChangMallActivity or hands its argument to the pay presenter. Presenter results show a toast
 * and reopen this activity on the order URL, finishing the current instance.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.presenter.PayContract;
import cn.dradaria.neoshare.discovery.presenter.PayPresenterImpl;
import cn.dradaria.neoshare.framework.ActivityStates;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class ThirdMallWebViewActivity extends AbstractActivity implements PayContract.PayView {
    /**
     * Created by initWebView during onCreate and set to null in onDestroy after it is destroyed.
     */
    protected WebView webView;
    protected LinearLayout container;
    private PayContract.PayPresenter presenter;

    /**
     * Pending file-chooser answers; each is answered at most once and then cleared, so the page
     * never gets two replies for one request.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Start URL from the Intent; its host is the reference for isTrustedPage, and
     * shouldOverrideUrlLoading compares links against it exactly.
     */
    protected String currentUrl;
    /**
     * Written on the UI thread by onPageStarted and read by isTrustedPage from JavascriptInterface
     * methods, which WebView runs on a background thread; volatile makes the latest page visible
     * there.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState, false);

        // Under a monkey test the activity closes at once; the trace must be ended here because
        // the normal end at the bottom of onCreate is skipped.
        if(MonkeyUtils.isMonkeyTest())
        {
            this.finish();
            ActivityInfo.endTraceActivity(this.getClass().getName());
            return;
        }

        // Must run before setContentView and before any webView use, because it creates both
        // container and webView.
        initContentView();
        setContentView(container);

        // The presenter registers itself through setPresenter
        new PayPresenterImpl(this, this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Page titles are ignored
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Kept until onActivityResult; request code 1 links the two.
                filePathCallbacks = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Returning true promises WebView that the callback will be answered later, either
                // with the picked Uri or with null from cancelFileCallbacks.
                startActivityForResult(intent, 1);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                NeoLog.error("ThirdMallWebViewActivity", "message: " + message);
                ToastUtil.showToast(message);
                // confirm() closes the script's alert so the script can continue; returning true
                // keeps WebView from showing its own dialog.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewInstrumentation.setProgressChanged(view,newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overriding = true;
                trackUrlEvent(url);
                if (currentUrl.equals(url)) {
                    view.loadUrl(url);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    // Other schemes are left to the system
                    overriding = false;
                }
                return overriding;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the page now being shown, which the bridge host check relies on.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewInstrumentation.webViewPageFinished(ThirdMallWebViewActivity.class,view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load; the page is never shown over a failed TLS
                // check.
                handler.cancel();
            }
        };
        WebView webView=this.webView;
        if(!(webView instanceof WebView)){
            webView.setWebViewClient(webViewClient);
        }
        else {
            WebViewInstrumentation.setsetWebViewClient(webView,webViewClient);
        }
        // Bridge methods are reachable from any page loaded in this view, which is why each one
        // checks the host first.
        webView.addJavascriptInterface(new JsInterface(), "YaChang");

        currentUrl = getIntent().getStringExtra("url");
        NeoLog.error("ThirdMallWebViewActivity", "url: " + currentUrl);
        // With no "url" extra nothing loads and pageUrl stays null, so isTrustedPage returns false
        // and every bridge call is ignored.
        if (currentUrl != null) {
            // Set before loading so the host check already works before onPageStarted fires.
            pageUrl = currentUrl;
            webView.loadUrl(currentUrl);
        }

        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private boolean isTrustedPage() {
        // Reads the volatile field once so the null check and the parse see the same value.
        String page = pageUrl;
        if (page == null || currentUrl == null) {
            return false;
        }
        String trustedHost = Uri.parse(currentUrl).getHost();
        return trustedHost != null && trustedHost.equalsIgnoreCase(Uri.parse(page).getHost());
    }

    /**
     * Case-sensitive substring tests, and the first match wins: a URL containing both "orderList"
     * and "cart" is tracked only as an order view.
     */
    private void trackUrlEvent(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("orderList")) {
                ReYunTracker.trackMyOrderView(ThirdMallWebViewActivity.this);

            }  else if (url.contains("workList")){
                ReYunTracker.trackMyWorksView(ThirdMallWebViewActivity.this);
            } else if (url.contains("cart")) {
                ReYunTracker.trackMyCartView(ThirdMallWebViewActivity.this);

            } else if (url.contains("CouponExchange")) {
                ReYunTracker.trackMyCouponView(ThirdMallWebViewActivity.this);
            }
        }
    }

    /**
     * Gray vertical layout filling the screen, with webView as its only child.
     */
    protected void initContentView() {
        container = new LinearLayout(this);
        container.setBackgroundColor(Color.GRAY);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);

        initWebView();
        container.addView(webView);
    }

    @SuppressWarnings("deprecation")
    protected void initWebView() {
        this.webView = new WebView(this, null);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // Zoom support without on-screen controls
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Cookie acceptance is set on the shared CookieManager, so it applies to every WebView in
        // the process.
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        webSettings.setSupportMultipleWindows(true);
        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Enable cache
        webView.setDrawingCacheEnabled(true);
        // Database and DOM storage give the page's scripts persistent client-side storage.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only requests with code 1, from onShowFileChooser, are handled here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // One-element array, the form the Uri[] callback expects.
                Uri[] results = new Uri[]{data == null ? null : data.getData()};
                if (filePathCallback != null && results[0] != null) {
                    filePathCallback.onReceiveValue(results[0]);
                    filePathCallback = null;
                }
                if (filePathCallbacks != null && results[0] != null) {
                    filePathCallbacks.onReceiveValue(results);
                    filePathCallbacks = null;
                }
            } else {
                // A cancelled or failed pick answers with null, which WebView treats as no file
                // chosen, so the page can ask again.
                cancelFileCallbacks();
            }
        }
    }

    private void cancelFileCallbacks() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: detach from the parent, stop loading, turn off scripts, clear, then
        // destroy; the field is then set to null.
        super.onDestroy();
        if (webView != null) {
            final ViewParent parent = webView.getParent();
            if (parent != null) {
                final ViewGroup vp = (ViewGroup) parent;
                vp.removeView(webView);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through page history; the activity handles Back only once no history is
        // left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            NeoLog.debug("webviewonKeyDown");
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isAttached() {
        // Lets the presenter tell whether results can still be shown.
        return !isFinishing() && !ActivityStates.isActivityDestroyed(this);
    }

    @Override
    public void setPresenter(PayContract.PayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onOrderNotFound() {
        ToastUtil.showToast(R.string.build_order_fail);
    }

    @Override
    public void onPaySuccess() {
        NeoLog.info("ThirdMallWebViewActivity", "showPayOrderSuss");
        // On success the order page is reopened first, and the tracking event follows.
        reopenMallPage();
        ReYunTracker.trackPaySuccess(ThirdMallWebViewActivity.this);
    }

    @Override
    public void onPayFailed(int errorCode, String errorMsg) {
        NeoLog.info("ThirdMallWebViewActivity", "showPayOrderFail errorCode:" + errorCode + ";errorMsg:" + errorMsg);
        // The toast is shown before the activity restarts on the order page.
        showPayErrorByCode(errorCode, errorMsg);
        reopenMallPage();
    }

    /**
     * Maps each code to a fixed message with the code appended. Example: 10001 shows the
     * cancellation text followed by " ErrorCode: 10001"; a code not listed, such as 42, gets the
     * generic message.
     */
    private void showPayErrorByCode(int errorCode, String errorMsg) {
        switch (errorCode) {
            case -1:
                 showErrorToast(errorCode, "支付失败!");
                 break;
            case 10002:
                showErrorToast(errorCode, "网络异常,请检查网络设置");
                break;
            case 10001:
                showErrorToast(errorCode,"您已经取消本次支付");
                break;
            case 10003:
                showErrorToast(errorCode,"支付结果确认中,请稍后查看");
                break;
            case 10004:
                showErrorToast(errorCode,"支付服务升级中,请稍后重试");
                break;
            case 10005:
                showErrorToast(errorCode,"支付服务安装失败或未安装");
                break;
            case 10006:
                showErrorToast(errorCode,"订单信息有误");
                break;
            case 10007:
                showErrorToast(errorCode,"获取支付渠道失败,请稍后重试");
                break;
            case 10008:
                showErrorToast(errorCode,"支付应用安装失败");
                break;
            default:
                showErrorToast(errorCode,"支付失败");
                break;
        }
    }

    private void showErrorToast(int errorCode,String msg){
        String text = msg + " ErrorCode: " + errorCode;
        ToastUtil.showToast(text);
    }

    private void goToYaChangMall() {
        // Finishing after the start keeps Back from returning to this web page.
        Intent intent = new Intent(this, YaChangMallActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void reopenMallPage() {
        // Starts a fresh instance on the order URL and finishes this one, so the order list is
        // loaded anew.
        Intent intent = new Intent(mContext, ThirdMallWebViewActivity.class);
        intent.putExtra("url", ThirdMallUrls.buildOrderUrl());
        startActivity(intent);

        this.finish();
    }

    // Bridge called by the page's scripts
    private class JsInterface {
        /**
         * Bridge methods run on a WebView background thread, not the UI thread. Both return
         * silently when the shown page's host differs from the start URL's.
         */
        @JavascriptInterface
        public void goToThirdMall() {
            NeoLog.info("ThirdMallWebViewActivity", "goToThirdMall");
            if (!isTrustedPage()) {
                return;
            }
            goToYaChangMall();
        }

        @JavascriptInterface
        public void onSumResult(String arg) {
            NeoLog.info("ThirdMallWebViewActivity", "onSumResult:" + arg);
            if (!isTrustedPage()) {
                return;
            }
            // The raw string from the page goes to the presenter unchanged; its format is whatever
            // payOrder expects.
            presenter.payOrder(arg);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Reports the finish to ActivityInfo after the real finish has been requested.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The ActivityInfo trace calls bracket the super call, so the traced span covers the
        // framework's resume work.
        ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        // Uses the simple class name, while the other lifecycle traces use the full name.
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
