package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.RecommendActivity;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.UserPointsListener;
import cn.dradaria.neoshare.profile.model.UserPoints;
import cn.dradaria.neoshare.profile.view.rank.RankingActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.HashUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.UserPointsManager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

import java.util.HashMap;

@Instrumented
public class MedalInfoWebViewActivity extends AbstractActivity implements UserPointsListener {
    /**
     * Built in code by initWebView, not inflated from the layout. onDestroy tears it down and sets
     * it back to null.
     */
    private WebView webView;
    /**
     * Address of the page now shown; in-page navigations overwrite it in shouldOverrideUrlLoading.
     */
    private String url;
    private Intent intent;
    private UserPoints userPoints;
    /**
     * Set only when the intent had no "url" extra, so that onSuccess knows it must supply the
     * address and load it.
     */
    private boolean urlPending;
    /**
     * Address of the medal page itself, passed to RankingActivity. Unlike url, it is not changed
     * by later in-page navigation.
     */
    private String medalUrl;

    /**
     * Each page title replaces the R.string.my_grade title that onCreate sets. Progress is
     * reported to WebViewInstrumentation before the default handling runs.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            String webTitle = title;
            setTitleText(webTitle);
        }

        @Override
        public void onProgressChanged(WebView webview, int newProgress) {
            WebViewInstrumentation.setProgressChanged(webview,newProgress);
            super.onProgressChanged(webview, newProgress);
        }
    };

    /**
     * Apart from shouldOverrideUrlLoading, each callback only logs and then calls the
     * SslCheckWebViewClient version, so SSL, error and auth handling stay with the superclass.
     */
    private WebViewClient webViewClient = new SslCheckWebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            NeoLog.info("MedalInfoWebViewActivity", "webview:onReceivedSslError:");
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onLoadResource");
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onPageFinished");
            super.onPageFinished(webview, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onPageStarted->" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onReceivedHttpAuthRequest");
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:onReceivedLoginRequest");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil2.logErrorTag("MedalInfoWebViewActivity", "webview:shouldOverrideUrlLoading  url = " + url);
            if (url != null && !url.startsWith("neoshare://")) {// 其他以外链接
                // A query such as "?userid=42" is parsed by parseParams; a link without a
                // non-empty userid opens nothing.
                if (url.startsWith("native://native/userCredit/userIndex")) { //打开个人主页
                    LogUtil2.logDebug("ct-->PERSONAL_HOMEPAGE_START = " + url);
                    HashMap<String, String> params = parseParams(url);
                    if (params.containsKey("userid")) {
                        openProfile(params.get("userid"));
                    }
                } else if (url.startsWith("native://native/mall/enterMall")) {//打开商城
                    LogUtil2.logDebug("ct-->CALL_USER_MALL = " + url);
                    openMall();
                } else if (url.contains("userCredit/creditSort")) {//打开等级排行榜
                    // For "x/userCredit/creditSort?levelType=2&a=1", splitting on "&" gives
                    // "x/userCredit/creditSort?levelType=2", and splitting that on "=" gives "2",
                    // so type is 2. A value that is not a number, or a piece with more than one
                    // "=", leaves type at 0. If several pieces match, the last one wins.
                    int type = 0;
                    if (url.contains("levelType")) {
                        String[] strings = url.split("&");
                        if (strings != null) {
                            for (String s : strings) {
                                if (!TextUtils.isEmpty(s) && s.contains("levelType")) {
                                    String[] params = s.split("=");
                                    if (params != null && params.length == 2) {
                                        try {
                                            type = Integer.parseInt(params[1]);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The ranking screen gets extra_type 1, the medal address, and the parsed
                    // level type as its page index.
                    Intent intent = new Intent(getContext(), RankingActivity.class);
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_medal_url", medalUrl);
                    intent.putExtra("pageIndex", type);
                    getContext().startActivity(intent);
                } else {
                    // Any other address is loaded in this same WebView and recorded in url.
                    MedalInfoWebViewActivity.this.url = url;
                    view.loadUrl(url);
                }
            }
            // Always true, so the WebView never loads an intercepted address by itself; only the
            // loadUrl call above loads one.
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every exit from onCreate, including the early return, ends this trace.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medalinfo_layout);

        // Under a monkey test the screen closes before the WebView exists; onDestroy's null check
        // covers that case.
        if (MonkeyUtils.isMonkeyTest()) {
            finish();
            ActivityInfo.endTraceActivity(this.getClass().getName());
            return;
        }
        showBackView();
        setTitleText(R.string.my_grade);
        intent = getIntent();
        LogUtil2.logDebugTag("webview", "action=" + intent.getAction());
        url = intent.getStringExtra("url");
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // Addresses containing "ufoto" are also passed through CommonUtils.toHttps after the
        // scheme is added.
        if (!TextUtils.isEmpty(url) && url.contains("ufoto")) {
            url = CommonUtils.toHttps(url);
        }
        medalUrl = url;
        initWebView();
        IntentFilter profileFilter = new IntentFilter();
        profileFilter.addAction("cn.dradaria.neoshare.onProfileSettingSuccess");
        // The listener is registered before the level request, so a reply to that request reaches
        // onSuccess.
        UserPointsManager.getInstance().addListener(this);
        // 请求个人等级
        UserPointsManager.getInstance().requestUserLevel(AccountPrefs.getAppUid(this));
        ReYunTracker.trackMyCreditView(XApplication.getContext());
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its parent before it is destroyed, and the field is cleared
        // so that later code can test for null.
        if (webView != null) {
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
        UserPointsManager.getInstance().removeListener(this);
    }

    private void initWebView() {
        // Created with the activity as its context and added to the webview_linear container.
        webView = new WebView(this, null);
        LinearLayout mainView = (LinearLayout) findViewById(R.id.webview_linear);
        mainView.addView(webView);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for pages to reach the WebViewFunc bridge added below.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultFontSize(15);
        // A wide viewport combined with overview mode makes the page start zoomed out to fit the
        // screen width; pinch zoom works, but the on-screen zoom buttons are hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Mixed content mode exists only from API 21, so older devices keep their default
        // behaviour.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Page scripts call this object as window.WebViewFunc.
        webView.addJavascriptInterface(new JsOperation(), "WebViewFunc");
        LogUtil2.logErrorTag("MedalInfoWebViewActivity", "loadurl:" + url);
        // With no address yet, nothing loads here; onSuccess loads the medal address once user
        // points arrive.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // 没有传入地址，等待用户等级数据返回后再加载
            urlPending = true;
        }
        // Both clients are attached only after the first loadUrl call, and the page client goes
        // through WebViewInstrumentation instead of a direct setWebViewClient.
        WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        // Does nothing until onSuccess has stored points with a non-empty description address;
        // onSuccess is also the point where this button is shown.
        if (userPoints != null && !TextUtils.isEmpty(userPoints.getCreditDescUrl())) {
            UmengEventTracker.TaskLevelEvents.clickNote();
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", userPoints.getCreditDescUrl());
            startActivity(intent);
        }
    }

    /**
     * The constants are the type codes page scripts send. Codes 8 to 11, and any other unlisted
     * code, match no case and are ignored.
     */
    private class JsOperation {
        private static final int NEW_FEED = 0;
        private static final int BEAUTY_FEED = 1;
        private static final int SEND_FEED = 2;
        private static final int CONTEST = 3;
        private static final int ADD_TAG = 4;
        private static final int GO_SETTING = 5;
        private static final int BIND_PHONE = 6;
        private static final int FOLLOW = 7;
        private static final int BIND_EMAIL = 12;
        private static final int INVITING = 13;

        @JavascriptInterface
        public void startActivity(int type, String md5) {
            LogUtil2.logInfoTag("MedalInfoWebViewActivity", "startActivity:" + type);
            // The script must pass the MD5 hex digest of "uid-type". For uid "1001" and type 3
            // that is the digest of "1001-3". A mismatch, or an exception while hashing, returns
            // without opening anything.
            String uid = AccountPrefs.getAppUid(MedalInfoWebViewActivity.this.getContext());
            String calMd5 = uid + "-" + type;
            boolean isLegal = false;
            try {
                isLegal = HashUtils.md5Hex(calMd5).equals(md5);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (!isLegal) {
                return;
            }
            // Every case but GO_SETTING, BIND_PHONE, BIND_EMAIL and FOLLOW also logs a tracking
            // event. BIND_PHONE and BIND_EMAIL open the same account binding screen.
            switch (type) {
                case NEW_FEED:
                    RecommendActivity.start(getContext(), 0);
                    UmengEventTracker.TaskLevelEvents.clickPtobeEntry();
                    break;
                case BEAUTY_FEED:
                    RecommendActivity.start(getContext(), 1);
                    UmengEventTracker.TaskLevelEvents.clickMito();
                    break;
                case SEND_FEED:
                    Intent intent = new Intent(MedalInfoWebViewActivity.this, ImageSelectionActivity.class);
                    MedalInfoWebViewActivity.this.startActivity(intent);
                    UmengEventTracker.TaskLevelEvents.publishClick();
                    EventTracker.ShareEvents.trackBrowseSelectImage(XApplication.getContext(),
                            "credit_level");
                    break;
                case CONTEST:
                    Intent it = new Intent(MedalInfoWebViewActivity.this, ContestListActivity.class);
                    it.putExtra("source", "credit_page");
                    MedalInfoWebViewActivity.this.startActivity(it);
                    UmengEventTracker.TaskLevelEvents.takePart();
                    break;
                case ADD_TAG:
                    Intent it2 = new Intent(MedalInfoWebViewActivity.this, NeoLabelListActivity.class);
                    it2.putExtra("neo_label_type", "hot_tag");
                    it2.putExtra("source", "credit_page");
                    MedalInfoWebViewActivity.this.startActivity(it2);
                    UmengEventTracker.TaskLevelEvents.inTopic();
                    break;
                case GO_SETTING:
                    Intent it3 = new Intent(MedalInfoWebViewActivity.this, ProfileSettingActivity.class);
                    MedalInfoWebViewActivity.this.startActivity(it3);
                    break;
                case BIND_PHONE:
                case BIND_EMAIL:
                    Intent ibind = new Intent(MedalInfoWebViewActivity.this,
                            AccountBindActivity.class);
                    MedalInfoWebViewActivity.this.startActivity(ibind);
                    break;
                case FOLLOW:
                    Intent it4 = new Intent(MedalInfoWebViewActivity.this, AddFriendsActivity.class);
                    MedalInfoWebViewActivity.this.startActivity(it4);
                    break;
                case INVITING:
                    UmengEventTracker.SettingEvents.invitingToFriend();
                    // The share popup is built and shown, anchored on the WebView, only when
                    // checkLoginAndNotify returns false. Both the target address and the message
                    // text use inviteUrl followed by the user's token id.
                    if (!AccountPrefs.checkLoginAndNotify(MedalInfoWebViewActivity.this)) {
                        ForwardInfo forwardInfo = new ForwardInfo.Builder()
                                .withTitle(XApplication.getXResource().getString(R.string.inviting_friend_add_shijie))
                                .withTargetUrl(ApiConfig.inviteUrl + AccountPrefs.getAppTokenId(XApplication.getContext()))
                                .withDescription(XApplication.getXResource().getString(R.string.inviting_friend_send_message, ApiConfig.inviteUrl + AccountPrefs.getAppTokenId(XApplication.getContext())))
                                .build();
                        new InviteSharePopWindow(MedalInfoWebViewActivity.this, forwardInfo).toggle(webView);
                    }
                    break;

            }
        }

    }

    @Override
    public void onBackPressed() {
        // The system back key first steps back through the page history and closes the screen only
        // when no history is left; the title bar back button always closes it.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onBackClick() {
        finish();
    }

    @Override
    public void onSuccess(UserPoints userPoints) {
        LogUtil2.logInfoTag("MedalInfoWebViewActivity", "onSuccess");
        this.userPoints = userPoints;
        if (this.userPoints != null) {
            if (urlPending) {
                // While urlPending is set, each successful result loads the points' metal address,
                // which becomes both url and medalUrl.
                url = userPoints.getMetalUrl();
                medalUrl = url;
                webView.loadUrl(url);
            }
            showNext3View(R.string.grade_desc);
        }
    }

    @Override
    public void onFailure() {
        // Failures are only logged, so a screen still waiting for an address keeps an empty
        // WebView.
        LogUtil2.logInfoTag("MedalInfoWebViewActivity", "onError");
    }

    /**
     * 解析参数
     */
    private HashMap<String, String> parseParams(String url) {
        // Only the part after the first "?" is read. "a?userid=42&x=" gives {userid=42}, because
        // "x=" splits to one piece and is dropped. An address with no "?" gives an empty map, and
        // a repeated key keeps its last value.
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        String[] strArray = url.split("[?]", 2);
        LogUtil2.logDebug("ct-->debug getParams  strArray.length = " + strArray.length);
        if (strArray.length == 2) {
            String param = strArray[1];
            String[] paramArray = param.split("&");
            for (String s : paramArray) {
                String[] keyValue = s.split("=");

                LogUtil2.logDebug("ct-->debug getParams  keyValue = " + keyValue[0]);

                if (keyValue.length > 1 && !TextUtils.isEmpty(keyValue[1])) {
                    paramsMap.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return paramsMap;
    }

    /**
     * 打开个人信息
     */
    private void openProfile(String username) {
        // An empty or null id opens nothing; otherwise the profile screen is opened with identity
        // type 0.
        if (!TextUtils.isEmpty(username)) {
            Intent intent1 = new Intent();
            intent1.putExtra("profile_identity_type", 0);
            intent1.putExtra("profile_identity_value", username);
            intent1.setClass(getApplicationContext(), ProfileInfoFragmentActivity.class);
            startActivity(intent1);
        }
    }

    /**
     * 打开商城
     */
    private void openMall() {
        // Two tracking events are sent before the credit mall screen opens.
        EventTracker.CreditMallEvents.trackBrowseCreditMall(XApplication.getContext());
        UmengEventTracker.TaskLevelEvents.clickIntegralMall();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CreditActivity.class);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Reports the finish to ActivityInfo only after the platform finish has run.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause is reported before the superclass pause runs; resume and start instead bracket
        // their super calls with begin and end trace calls.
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
        // The stop is reported after the superclass stop has run.
        ActivityInfo.stopActivity();

    }
}
