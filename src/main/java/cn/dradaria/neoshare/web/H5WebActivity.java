/*
 * Hosts an H5WebView page inside an activity. start builds the page URL with the user's id and
 * token, the platform and the app version on its query string. The web view reports title changes
 * and native-scheme URIs back through WebViewCallback. Those URIs go to one lazily created
 * SchemeHandler, which calls back into this activity through SchemeListener for share, close and
 * save-card requests. The from_splash and from_sys_notification extras decide whether leaving the
 * page first starts FragmentTabsActivity, and onDestroy tears the web view down.
 */
package cn.dradaria.neoshare.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.AppStateUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.view.AnnualActiveImageCardView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class H5WebActivity extends NeoBaseActivity implements H5WebView.WebViewCallback, SchemeHandler.SchemeListener  {
    /**
     * Created in onCreate; it stays null when the activity finishes early as a restored instance,
     * which is why onDestroy checks it.
     */
    private H5WebView webView;
    /**
     * The initial true is replaced in onCreate by the intent extra, and that extra defaults to
     * false when absent.
     */
    private boolean fromSplash = true;
    /**
     * Kept after the first native URI, so screenshots it records stay available to later sendFeed
     * requests from the same page.
     */
    private SchemeHandler schemeHandler;
    /**
     * Set once in onCreate and passed to SchemeHandler, which prefixes saved screenshot names with
     * it.
     */
    private long openTime;
    private AnnualActiveImageCardView cardView;

    /**
     * Appends "?" and the encoded parameters directly, so url is expected to carry no query of its
     * own. FLAG_ACTIVITY_NEW_TASK lets context be a non-activity context.
     */
    public static void start(Context context, String url, boolean fromSplash) {
        RequestParams params = new RequestParams();
        params.put("userid", AccountPrefs.getUserId(XApplication.getContext()));
        params.put("tokenid", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("os_platform", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("apk_version", ApiConfig.APK_VERSION);
        String reqUrl = url + "?" + params.toQueryString();
        // Only the part before "?" reaches the log.
        NeoLog.debug("H5WebActivity", "reqUrl: " + withoutQuery(reqUrl));
        
        Intent intent = new Intent(context, H5WebActivity.class);
        intent.putExtra("url", reqUrl);
        intent.putExtra("from_splash", fromSplash);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Drops the query part, which carries the user's token
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // 判断是否是内存重启的activity.
        if (AppStateUtils.isRestoredAfterKill()) {
            // No web view is created on this path, so onDestroy relies on its null check. The
            // trace is closed here because the end call at the bottom is skipped.
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        fromSplash = intent.getBooleanExtra("from_splash", false);
        NeoLog.debug("H5WebActivity", "url: " + withoutQuery(url));
        openTime = System.currentTimeMillis();
        showBackView();
        cardView = (AnnualActiveImageCardView) findViewById(R.id.aaicv_h5_web);
        // Built with the application context and added in code so it fills the webview
        // FrameLayout.
        webView = new H5WebView(XApplication.getContext(), null);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.webview);
        frameLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An empty or missing url leaves the page blank; otherwise an http URL is rewritten before
        // loading.
        if (!TextUtils.isEmpty(url)) {
            url = replaceHttpToHttps(url);
            webView.loadUrl(url);
        }
        // Page loading runs asynchronously, so registering the callback right after loadUrl still
        // receives title and URI events for this load.
        webView.setCallback(this);
        ActivityInfo.endTraceActivity(getClass().getName());
    }
    
    /**
     * Rewrites only when the parsed scheme equals http ignoring case, logging the result without
     * its query; any other scheme is returned untouched.
     */
    private String replaceHttpToHttps(String url) {
        String scheme = Uri.parse(url).getScheme();

        boolean isHttp = "http".equalsIgnoreCase(scheme);
        if (isHttp) {
            url = url.replace("http", "https");
            NeoLog.info("H5WebActivity", "replaceHttpToHttps: " + withoutQuery(url));
        }
        return url;
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        // The loading flag follows the web view's page start and finish events, so the page's
        // neoShareAction function is called only once loading has finished; otherwise the user is
        // told to wait.
        if (webView.isLoading()) {
            ToastUtil.showToast(R.string.tip_wait_page_finish);
        } else {
            webView.loadUrl("javascript:neoShareAction()");
        }
    }

    @Override
    public void onTitleChanged(String title) {
        // Empty or null titles are ignored so the current title stays.
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title);
        }
    }
    
    @Override
    public void onUriRequested(Uri uri) {
        // Any exception from dispatch is caught and printed here. Examples are a URI with no path
        // segment, a non-numeric id, a zero-sized screenshot or a bad number in onSaveCard.
        try {
            if (schemeHandler == null) {
                schemeHandler = new SchemeHandler();
            }
            schemeHandler.handle(webView, getContext(), uri, this, openTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBackClick() {
        // The title-bar back ignores web history and always finishes. When opened from the splash
        // or a system notification, FragmentTabsActivity is started first.
        if (fromSplash || (this.getIntent() != null && this.getIntent()
                .getBooleanExtra("from_sys_notification", false))) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
        }
        finish();
    }
 
    @Override
    public void onBackPressed() {
        // System back walks the web history first and leaves the page only when there is none,
        // with the same FragmentTabsActivity rule as onBackClick.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (getIntent().getBooleanExtra("from_sys_notification", false) || fromSplash) {
                startActivity(new Intent(this, FragmentTabsActivity.class));
            }
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Detaches the view from its container before stopping, clearing and destroying it.
            // The field is then nulled so no later call reaches the destroyed view.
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
    public void onShowShare() {
        // Uses the same skin share icon that updateSpecialViewStubSkin reapplies, so the publish
        // button matches the current skin.
        showPublishViewWithDrawable(SkinManager.getInstance().getShareIcon());
    }
    
    @Override
    public void onClose() {
        finish();
    }
    
    @Override
    public void onSaveCard(Uri uri) {
        if (uri == null) {
            NeoLog.error("H5WebActivity", "Uri cannot be null.");
            return;
        }
        String feedtime = uri.getQueryParameter("feedtime");
        String coverurl = uri.getQueryParameter("coverurl");
        String yearsentence = uri.getQueryParameter("yearsentence");
        String yearsentenceediter = uri.getQueryParameter("yearsentenceediter");
        String sizescale = uri.getQueryParameter("sizescale");
        String levelname = uri.getQueryParameter("levelname");
        String homelink = uri.getQueryParameter("homelink");
        // Missing or empty feedtime and sizescale stay 0; for example feedtime=1500 and
        // sizescale=2 give 1500 and 2. Non-numeric text throws NumberFormatException, which is
        // caught in onUriRequested because SchemeHandler.handle calls this method.
        long feedtimeLong = 0;
        int sizescaleInt = 0;
        
        if (!TextUtils.isEmpty(feedtime)) {
            feedtimeLong = Long.parseLong(feedtime);
        }
        if (!TextUtils.isEmpty(sizescale)) {
            sizescaleInt = Integer.parseInt(sizescale);
        }

        // The card shows the stored account user, with levelname as title and homelink as home
        // link, both possibly null.
        User user = AccountPrefs.buildUserFromPrefs(this);
        user.setTitle(levelname);
        user.setHomeLink(homelink);
        
        cardView.bindData(user, coverurl, feedtimeLong, yearsentence, yearsentenceediter, sizescaleInt);

        cardView.shareCard();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 32973 is handled. Its result goes to LoginManager, then to the SSO
        // handler of WeiboAuthManager when the manager and its handler both exist.
        switch (requestCode) {
            case 32973:
                LoginManager.getInstance().onActivityResult(requestCode, resultCode, intent);
                
                if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                    WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, intent);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new url is loaded exactly as given, without the http rewrite that onCreate applies.
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        }
    }
    
    @Override
    protected void updateSpecialViewStubSkin() {
        updatePublishImageRes(SkinManager.getInstance().getShareIcon());
    }
    
    @Override
    public void finish() {
        super.finish();
        // The finish trace is recorded after the base finish, including the early finish in
        // onCreate.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Resume and start open a trace before super and close it after, while pause and stop
        // record one around super.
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
