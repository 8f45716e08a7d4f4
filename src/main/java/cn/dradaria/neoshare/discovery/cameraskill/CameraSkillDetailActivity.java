/*
 * Shows a camera-skill article in an in-app WebView. onCreate reads the page url, cover url and
 * description from the launching intent into a ForwardInfo that the share popup uses, then builds
 * the WebView and loads the url. The WebViewClient callbacks drive the refresh spinner and the
 * bottom back button. The chrome client sets the screen title, and the download listener passes
 * downloadable urls to an external viewer. currentUrl and isFirstPageLoad are shared between these
 * callbacks, and the back key and back button step through WebView history before the screen
 * closes.
 */
package cn.dradaria.neoshare.discovery.cameraskill;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.feed.widget.FeedMorePopupWindow;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

/**
 * Also acts as the click listener for the refresh and bottom back buttons, which initViews
 * registers and onClick dispatches by view id.
 */
@Instrumented
public class CameraSkillDetailActivity extends AbstractActivity implements
        View.OnClickListener {
    /**
     * Anchor view for the share popup that onMoreClick opens; it is looked up in initViews.
     */
    private View parentView;
    private WebView webView;
    private ForwardInfo forwardInfo;
    /**
     * onActivityResult passes a result on to the login and SSO handlers only when it carries this
     * code together with RESULT_OK.
     */
    private int requestCode = 0x80cd;
    /**
     * Stays true until the first page finishes loading or the first download starts. The download
     * listener uses it to tell a requested url that is itself a download, when nothing has been
     * shown yet, from a download started from a page that has already loaded.
     */
    private boolean isFirstPageLoad = true;

    /**
     * downloadText and webContainer swap visibility: the notice replaces the web area when the
     * very first load turns out to be a download.
     */
    private TextView downloadText;
    private View webContainer;
    private ImageView refreshButton;
    /**
     * Rotating image shown in place of refreshButton while a page loads; startRefreshAnimation and
     * stopRefreshAnimation switch between the two.
     */
    private ImageView refreshRepeatView;
    private Animation rotateAnimation;
    private ImageView backButton;
    /**
     * Starts as the intent url after loadIntentData adds a scheme, may be rewritten to https in
     * setupWebView, then follows each link the WebViewClient intercepts.
     */
    private String currentUrl;

    /**
     * Most callbacks only log and defer to SslCheckWebViewClient. Page start and page finish
     * toggle the refresh spinner, and page finish also re-evaluates the back button because the
     * history has changed.
     */
    private WebViewClient webViewClient = new SslCheckWebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onLoadResource");
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onPageFinished");
            // Clearing the flag here means a download triggered after any page has loaded keeps
            // the web view visible instead of showing the download notice.
            isFirstPageLoad = false;
            stopRefreshAnimation();
            updateBackButton();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onPageStarted->" + url);
            startRefreshAnimation();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onReceivedHttpAuthRequest");
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm,
                                           String account, String args) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:onReceivedLoginRequest");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every intercepted link is loaded in this same WebView and recorded in currentUrl.
            // Returning true tells WebView that the host has handled the navigation, so it is not
            // loaded a second time.
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "webview:shouldOverrideUrlLoading");
            currentUrl = url;
            view.loadUrl(url);
            return true;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // The forwarded title takes priority over the page title whenever it is set; otherwise
            // the page title is shown.
            if (forwardInfo != null && !TextUtils.isEmpty(forwardInfo.getTitle())) {
                setTitleText(forwardInfo.getTitle());
            } else {
                setTitleText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reports the progress to the instrumentation before the default handling runs.
            WebViewInstrumentation.setProgressChanged(view, newProgress);
            super.onProgressChanged(view, newProgress);
        }
    };

    /**
     * arg0 is the download url. The user agent, content disposition, mime type and content length
     * that follow are not used.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String arg0, String arg1, String arg2,
                                    String arg3, long arg4) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity", "arg0:" + arg0);
            LogUtil2.logErrorTag("CameraSkillDetailActivity",
                    "download:" + currentUrl);
            // When no page has finished yet, the requested url was itself a download, so the empty
            // web area is hidden behind the download notice. The flag is then cleared, so a later
            // download shows the web area instead.
            if (isFirstPageLoad) {
                downloadText.setVisibility(View.VISIBLE);
                downloadText.setText(R.string.webview_download);
                webContainer.setVisibility(View.GONE);
                isFirstPageLoad = false;
            } else {
                downloadText.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);
            }
            // Hand the download over to an external viewer
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(arg0);
            if (uri != null) {
                intent.setData(uri);
                // If no installed app can view the url, the exception is caught and only logged,
                // and this screen stays open.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil2.logErrorTag("CameraSkillDetailActivity",
                            "no activity to view:" + arg0);
                }
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When running under a monkey test the activity closes at once without loading anything.
        // The trace is still ended on that early return, so every start call has a matching end.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_webview);
        if (MonkeyUtils.isMonkeyTest()) {
            CameraSkillDetailActivity.this.finish();
            ActivityInfo.endTraceActivity(this.getClass().getName());
            return;
        }
        // Intent data must be read first, because initViews ends in setupWebView, which loads
        // currentUrl.
        loadIntentData();
        initViews();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void loadIntentData() {
        final Intent intent = getIntent();
        forwardInfo = new ForwardInfo();
        currentUrl = getIntent().getStringExtra("feedurl");
        if (!currentUrl.startsWith("http://")
                && !currentUrl.startsWith("https://")) {
            currentUrl = "http://" + currentUrl;
        }
        forwardInfo.setTargetUrl(currentUrl);
        forwardInfo.setImageUrl(intent.getStringExtra("coverurl"));
        forwardInfo.setDescription(intent.getStringExtra("desc"));
    }

    private void initViews() {
        parentView = findViewById(R.id.camera_skill_parent);
        // updateBackButton runs before any page has loaded, so the bottom back button starts
        // hidden until there is history to go back to.
        showBackView();
        showMoreView();
        // The WebView is built on this activity, so its dropdowns and script dialogs have a window,
        // and is added by code so onDestroy can detach and destroy it.
        webView = new WebView(this, null);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.webview_ll);
        linearLayout.addView(webView);
        downloadText = (TextView) findViewById(R.id.webview_download);
        // This is the same layout the WebView was just added to, so hiding it hides the page.
        webContainer = findViewById(R.id.webview_ll);
        refreshButton = (ImageView) findViewById(R.id.webview_refresh);
        refreshRepeatView = (ImageView) findViewById(R.id.refresh_repeat);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        refreshButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.webview_bottom_back);
        backButton.setOnClickListener(this);
        updateBackButton();
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Zoom is enabled for pinch gestures but the on-screen zoom buttons are hidden. A wide
        // viewport plus overview mode make pages zoom out to fit the screen width, and DOM storage
        // is on for pages that use web storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultFontSize(15);
        // The default zoom comes from the screen density; see getZoomDensity.
        WebSettings.ZoomDensity zoomDensity = getZoomDensity();
        webView.getSettings().setDefaultZoom(zoomDensity);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets passive http content such as images load inside https
            // pages, while http scripts are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (webView instanceof WebView) {
            WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        } else {
            webView.setWebViewClient(webViewClient);
        }

        // Urls that contain this host substring are rewritten by CommonUtils.toHttps before
        // loading. Other urls keep the scheme chosen in loadIntentData.
        if(!TextUtils.isEmpty(currentUrl) && currentUrl.contains("ufoto")) {
            currentUrl = CommonUtils.toHttps(currentUrl);
        }

        // First load of the page. Later navigations go through shouldOverrideUrlLoading, and the
        // refresh button reloads the current page.
        webView.loadUrl(currentUrl);
        if (webView instanceof WebView) {
            WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        } else {
            webView.setWebViewClient(webViewClient);
        }

        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
    }

    @Override
    protected void onMoreClick() {
        if (forwardInfo != null) {
            FeedMorePopupWindow pop = new FeedMorePopupWindow(this, forwardInfo, 2);
            pop.showAtAnchor(parentView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil2.logErrorTag("CameraSkillDetailActivity", "request code = " + requestCode);
        if (resultCode == RESULT_OK) {
            if (this.requestCode == requestCode) {
                LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                    WeiboAuthManager.getInstance().getSsoHandler()
                            .authorizeCallBack(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Swaps the static refresh icon for the rotating one. It is called from onPageStarted, so it
     * runs on the first load, on each intercepted link and on reloads.
     */
    private void startRefreshAnimation() {
        refreshButton.setVisibility(View.GONE);
        refreshRepeatView.setVisibility(View.VISIBLE);
        if (rotateAnimation != null) {
            refreshRepeatView.startAnimation(rotateAnimation);
        }
    }

    /**
     * Does the reverse of startRefreshAnimation from onPageFinished: the running rotation is
     * cleared before the spinner is hidden and the refresh button shown again.
     */
    private void stopRefreshAnimation() {
        if (rotateAnimation != null) {
            refreshRepeatView.clearAnimation();
        }
        refreshRepeatView.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    // Picks the default zoom from the screen density
    private WebSettings.ZoomDensity getZoomDensity() {
        WebSettings.ZoomDensity defaultDensity = WebSettings.ZoomDensity.MEDIUM;
        int density = getResources().getDisplayMetrics().densityDpi;
        // Only the exact densities 120 (ldpi), 160 (mdpi) and 240 (hdpi) are mapped, to CLOSE,
        // MEDIUM and FAR. Any other value, such as 320 or 480, keeps MEDIUM.
        switch (density) {
            case 120:
                defaultDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case 160:
                defaultDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case 240:
                defaultDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                break;
        }
        return defaultDensity;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, CameraSkillDetailActivity.this);
        switch (v.getId()) {
            case R.id.webview_refresh:
                webView.reload();
                break;
            case R.id.webview_top_back:
                finish();
                break;
            case R.id.webview_bottom_back:
                if (webView.canGoBack()) {
                    LogUtil2.logErrorTag("CameraSkillDetailActivity",
                            "webview_bottom_back:canGoBack");
                    webView.goBack();
                }
                updateBackButton();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            LogUtil2.logErrorTag("CameraSkillDetailActivity", "onKeyDown");
            webView.goBack();
            updateBackButton();
            return true;
        } else {
            LogUtil2.logErrorTag("CameraSkillDetailActivity", "onKeyDown 2");
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the bottom back button only while the WebView has history to return to. The null check
     * covers calls made before initViews creates the WebView or after onDestroy clears it.
     */
    private void updateBackButton() {
        LogUtil2.logErrorTag("CameraSkillDetailActivity", "setBackwordImageStatus");
        if (webView != null) {
            if (!webView.canGoBack()) {
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }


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
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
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
