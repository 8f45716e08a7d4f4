/*
 * Shows a web page named by the launch intent's "url" extra in a WebView built in code, with top
 * and bottom back buttons, a refresh button that doubles as a loading spinner, and a menu entry
 * that hands the current URL to an outside viewer. onCreate checks and normalizes the URL, then
 * initWebView wires the views, applies settings, starts the load and attaches the page, chrome and
 * download clients. The url field is shared state: intercepted links overwrite it, and the menu
 * and download handlers read it later. For the third-party start action, a JavaScript bridge or a
 * profile-setting broadcast can forward the launch intent to ImageSelectionActivity. The back key
 * walks WebView history before finishing, and lifecycle overrides report to ActivityInfo tracing
 * calls.
 */
package cn.dradaria.neoshare.feed.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.SslCheckWebViewClient;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.MenuPopupWindow2;
import cn.dradaria.neoshare.view.MenuPopupWindow2.MenuItem;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class WebviewActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Log tag for most logging here; the profile receiver logs under its own literal tag.
     */
    private static final String TAG = WebviewActivity.class.getSimpleName();

    private WebView webView;

    private ImageView topBackView;

    /**
     * Holds the normalized launch URL at first, possibly rewritten by CommonUtils.toHttps, and
     * then each link intercepted by shouldOverrideUrlLoading.
     */
    private String url;

    private TextView downloadTipView;

    private ImageView refreshView;

    private ImageView refreshRepeatView;
    
    /**
     * Loaded once in initWebView; showLoading and hideLoading both check it for null before
     * touching the animation.
     */
    private Animation rotateAnimation;
    
    private ImageView bottomBackView;

    private ImageView menuView;

    /**
     * Created and registered at most once by registerProfileReceiver, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver profileSettingReceiver;

    /**
     * When true and the back key finds no WebView history, a tabs or login screen is opened before
     * finishing.
     */
    private boolean fromSplash = false;

    /**
     * Read by the JavaScript bridge: true makes jsCallWebView only finish, false makes it forward
     * to image selection.
     */
    private boolean finishCurrentWeb = false;

    /**
     * Set only for the third-party start action, defaulting to 9 when the extra is absent; an
     * explicit 0 is turned back into 9 by the bridge.
     */
    private int maxSelectedPhotoNum;

    private View webContainer;

    /**
     * Kept so the receiver and the bridge can re-target the same intent, with all its extras, at
     * ImageSelectionActivity.
     */
    private Intent launchIntent;


    /**
     * Every return path ends the trace started on the first line, so start and end stay paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);

        // If the superclass onCreate already finished the activity, nothing below runs, so the
        // WebView and receiver are never created and webView stays null.
        if(isFinishing()){
        	ActivityInfo.endTraceActivity(getClass().getName());
        	return ;
        }
        
        // Under a monkey test run the activity closes at once without loading anything.
        if (MonkeyUtils.isMonkeyTest()) {
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }

        setContentView(R.layout.activity_webview);

        showBackView();

        launchIntent = getIntent();
        if (launchIntent == null) {
            NeoLog.error(TAG, "getIntent is null");
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }

        NeoLog.debug(TAG, "action=" + launchIntent.getAction());

        hideBottomBar();

        fromSplash = launchIntent.getBooleanExtra("from_splash", false);

        finishCurrentWeb = launchIntent.getBooleanExtra("finish_current_web", false);

        // Every action except the feed action and the third-party start action gets the menu; a
        // null action also gets it.
        if (!"action_feed".equals(launchIntent.getAction())
                && !"cn.dradaria.neoshare.start_FROM_THIRD".equals(launchIntent.getAction())) {
            showMenuView();            
        }

        url = launchIntent.getStringExtra("url");

        // A missing or empty URL closes the activity before the WebView exists, so onDestroy finds
        // webView null and skips its teardown.
        if (TextUtils.isEmpty(url)) {
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
            url = "http://" + url;
        }

        // initWebView reads url, so it must run after the normalization above; the receiver is
        // registered only after the first load has started.
        initWebView();
        registerProfileReceiver();

        // Only this action gets the photo limit and the bridge; other actions leave
        // maxSelectedPhotoNum at 0 and expose nothing to page scripts.
        if ("cn.dradaria.neoshare.start_FROM_THIRD".equals(launchIntent.getAction())) {
            NeoLog.debug(TAG, "third contest add js callback");
            maxSelectedPhotoNum = launchIntent.getIntExtra("max_selected_photo_num", 9);
            webView.addJavascriptInterface(new JSCallback(this), JSCallback.NAME);
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * The null check keeps repeated calls from registering a second receiver.
     */
    private void registerProfileReceiver() {
        // 在个人信息设置完毕后，需要关闭本界面
        if (profileSettingReceiver == null) {
            profileSettingReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    NeoLog.debug("webviewactivity", "onReceive:"+action);
                    // On profile-setting success the original launch intent, keeping its action
                    // and extras, is re-targeted at ImageSelectionActivity and started, then this
                    // screen finishes.
                    if ("cn.dradaria.neoshare.onProfileSettingSuccess".equals(action)) {
                    	launchIntent.setClass(getApplicationContext(), ImageSelectionActivity.class);
                        startActivity(launchIntent);
                        finish();
                       
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.dradaria.neoshare.onProfileSettingSuccess");
            registerReceiver(profileSettingReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when the inherited createInterrupt flag is false.
        if (!createInterrupt && profileSettingReceiver != null) {
            unregisterReceiver(profileSettingReceiver);
        }
        if (webView != null) {
            // The WebView is detached from its parent before loading is stopped and it is
            // destroyed; nulling the field makes updateBackButton a no-op afterwards.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(webView);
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

        topBackView = (ImageView)findViewById(R.id.webview_top_back);
        // Built in code with this activity as context and added to the webview_ll container
        // instead of being declared in the layout.
        webView = new WebView(this,null);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout webViewLayout = (LinearLayout)findViewById(R.id.webview_ll);
        webViewLayout.addView(webView);
        topBackView.setOnClickListener(this);
        downloadTipView = (TextView)findViewById(R.id.webview_download);

        // Same container the WebView was added to, so hiding it on download hides the page.
        webContainer = findViewById(R.id.webview_ll);

        refreshView = (ImageView)findViewById(R.id.webview_refresh);
        refreshRepeatView = (ImageView)findViewById(R.id.refresh_repeat);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        refreshView.setOnClickListener(this);
        bottomBackView = (ImageView)findViewById(R.id.webview_bottom_back);
        bottomBackView.setOnClickListener(this);
        // Runs before any page has loaded, so with empty history the bottom back button starts
        // hidden.
        updateBackButton();

        menuView = (ImageView)findViewById(R.id.webview_menu);
        menuView.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // With caching off, every load and reload goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultFontSize(15);

        /*
         * 适应屏幕大小
         */
        WebSettings.ZoomDensity zoomDensity = getZoomDensity();
        webView.getSettings().setDefaultZoom(zoomDensity);

        // Wide viewport plus overview mode lays the page out at its viewport width and zooms out
        // to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
		// Only the first URL is passed through CommonUtils.toHttps when it contains the hard-coded
		// substring; links followed later are loaded as they are.
		if (!TextUtils.isEmpty(url)) {
			boolean isUfoto = url.contains("ufoto");
			if (isUfoto) {
				url = CommonUtils.toHttps(url);
			}
		}
        webView.loadUrl(url);
        // The page client is attached through the instrumentation helper, which takes the place of
        // a direct setWebViewClient call.
        WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
    }
    
    
	/**
	 * Adds the open-in-browser entry at position 1, the value onXMenuItemSelected matches on.
	 */
	@Override
	protected boolean onCreateXPopupMenu(MenuPopupWindow2 popupMenu) {
		NeoLog.debug("menu_debug", "WebviewActivity onCreateXPopupMenu");
        popupMenu.addItem(1, 
        		new MenuItem(WebviewActivity.this, R.drawable.browser_click_bg,getResources().getString(R.string.open_in_browser),false));
       
		return super.onCreateXPopupMenu(popupMenu);
	}
	
	/**
	 * Each override logs and then defers to SslCheckWebViewClient; only page start and finish also
	 * drive the spinner and back button.
	 */
	private WebViewClient webViewClient = new SslCheckWebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            NeoLog.debug(TAG,"webview:onLoadResource:" + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            NeoLog.debug(TAG,"webview:onPageFinished:" + url);
            // Once a page finishes, the spinner stops and back-button visibility is recomputed
            // from the new history.
            hideLoading();
            updateBackButton();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            NeoLog.debug(TAG,"webview:onPageStarted->" + url);
            showLoading();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            NeoLog.debug(TAG,"webview:onReceivedError:" + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            NeoLog.debug(TAG,"webview:onReceivedHttpAuthRequest");
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            NeoLog.debug(TAG,"webview:onReceivedLoginRequest");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        // Every non-null URL is stored in url. Links starting with "http" or containing the
        // hard-coded substring load in this WebView; anything else, such as an "sms:" link, is
        // parsed as an intent URI and sent to another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            NeoLog.debug(TAG,"webview:shouldOverrideUrlLoading:" + url);
            if (null != url) {
                WebviewActivity.this.url = url;
                if (url.startsWith("http")) {
                    // Handle 'http' urls.
                    view.loadUrl(url);
                } else if (url.contains("ufoto")) {
                    view.loadUrl(url);
                } else {
                    // Maybe another protocol, like 'sms:'
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (null != intent) {
                            // The parsed intent is limited to browsable targets and stripped of
                            // any explicit component and selector, so the link cannot pick a
                            // specific component; NEW_TASK is added because the launch leaves the
                            // WebView.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Parse failures and a missing handler both end here and are only printed;
                        // the page stays as it was.
                        e.printStackTrace();
                    }
                }
            }
            // Always reports the navigation as handled, because every branch either loaded it
            // itself or passed it elsewhere.
            return true;
        }
    };
    
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Each page title becomes the screen title through the inherited setTitleText.
            setTitleText(title);
        }
        @Override
        public void onProgressChanged(WebView arg0, int arg1) {
        	// Progress goes to the instrumentation helper before default handling.
        	WebViewInstrumentation.setProgressChanged(arg0, arg1);
            super.onProgressChanged(arg0, arg1);
        }

    };
    
    
    /**
     * 打开浏览器下载
     */
    private DownloadListener downloadListener = new DownloadListener() {

        // arg0 is the download URL. The page area is swapped for a download notice, and the URL is
        // offered to any app handling VIEW; the notice stays even when no app handles it, since
        // that exception is only printed.
        @Override
        public void onDownloadStart(String arg0, String arg1,
                                    String arg2, String arg3, long arg4) {
            NeoLog.debug(TAG, "arg0:"+arg0);
            // Logs the url field, which holds the last intercepted link, not the download URL in
            // arg0.
            NeoLog.debug(TAG, "download:" + url);

            // 显示下载提示
            downloadTipView.setVisibility(View.VISIBLE);
            downloadTipView.setText(R.string.webview_download);
            webContainer.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(arg0);
            if (uri != null) {
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    

	/**
	 * Position 1 is the entry added in onCreateXPopupMenu; the item still goes to the superclass
	 * afterwards.
	 */
	@Override
	protected boolean onXMenuItemSelected(MenuItem item) {
	      NeoLog.debug("menu_debug", "WebviewActivity onXMenuItemSelected item.id:" + item.getPosition());
	      switch (item.getPosition()) {
	             case 1:
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // Reads the url field, so this opens the last intercepted link, or the launch
                    // URL if no link was followed.
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        intent.setData(uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
       		 default:
       			 break;
	      }
		return super.onXMenuItemSelected(item);
	}
	
    /**
     * Swaps the static refresh icon for the spinning one; hideLoading reverses this.
     */
    private void showLoading(){
    	refreshView.setVisibility(View.GONE);
    	refreshRepeatView.setVisibility(View.VISIBLE);
    	if(rotateAnimation != null){
    		refreshRepeatView.startAnimation(rotateAnimation);
    	}
    }
    
    private void hideLoading(){
    	if(rotateAnimation != null){
    		refreshRepeatView.clearAnimation();
    	}
    	
    	refreshRepeatView.setVisibility(View.GONE);
    	refreshView.setVisibility(View.VISIBLE);
    }

    // 根据设备密度设置合适的缩放密度
    private WebSettings.ZoomDensity getZoomDensity() {
        // Only three exact buckets map specially: 120 dpi gives CLOSE, 160 gives MEDIUM, 240 gives
        // FAR; any other value, such as 320 or 480, falls to MEDIUM.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        WebSettings.ZoomDensity density;
        switch (densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            density = WebSettings.ZoomDensity.CLOSE;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            density = WebSettings.ZoomDensity.MEDIUM;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            density = WebSettings.ZoomDensity.FAR;
            break;
        default:
            density = WebSettings.ZoomDensity.MEDIUM;
        }
        return density;
    }

    @Override
    public void onClick(View v) {
        // Each click is reported to CrashTrail before it is handled.
        CrashTrail.getInstance().onClickEventEnter(v,this);
        switch (v.getId()) {
        // The top back button finishes at once, ignoring history and fromSplash.
        case R.id.webview_top_back:
            finish();
            break;
        case R.id.webview_bottom_back:
            // Goes back one page only when history allows; visibility is refreshed here and again
            // in onPageFinished.
            if (webView.canGoBack()) {
                NeoLog.debug(TAG, "webview_bottom_back:canGoBack");
                webView.goBack();
            }
            updateBackButton();
            break;
        case R.id.webview_refresh:
            // Reloading fires onPageStarted, which shows the spinner.
            webView.reload();
            break;

        default:
            break;
        }
    }
    
    /**
     * The back key is consumed here in every case except when the previous history entry matches
     * the hard-coded host, where the superclass handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NeoLog.debug(TAG, "onKeyDown");
            if (webView.canGoBack()) {
                WebBackForwardList list = webView.copyBackForwardList();
                // Example: at index 2, if entry 1's URL contains the host string, super.onKeyDown
                // runs instead of goBack; at index 0 the check is skipped.
                if (list.getCurrentIndex() > 0) {
                    if (list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl().contains("s.click.taobao.com")) {
                        return super.onKeyDown(keyCode, event);
                    }
                }
                webView.goBack();
                updateBackButton();
            } else {
                // With no history, a launch from the splash screen first opens
                // FragmentTabsActivity when logged in or NubiaLoginActivity otherwise; this screen
                // finishes either way.
                if (fromSplash) {
                    if (AccountPrefs.isLoggedIn(this)) {
                        Intent intent = new Intent(this, FragmentTabsActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, NubiaLoginActivity.class);
                        startActivity(intent);
                    }
                }
                finish();
            }
            handled = true;
        } else {
            NeoLog.debug(TAG, "onKeyDown 2");
            // Keys other than back get default handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * The bottom back button is shown only while the WebView has history.
     */
    private void updateBackButton() {
        NeoLog.debug(TAG, "setBackwordImageStatus");
        if (webView != null) {
            if (!webView.canGoBack()) {
                bottomBackView.setVisibility(View.GONE);
            } else {
                bottomBackView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideBottomBar() {
        findViewById(R.id.bottombar).setVisibility(View.GONE);
    }

    /**
     * Declared as an inner class, so it reads finishCurrentWeb and maxSelectedPhotoNum of the
     * enclosing activity directly as well as through mCls.
     */
    class JSCallback {

        private WebviewActivity mCls;

        // 用于JavaScript调用
        public final static String NAME = "WebViewFunc";
        
        /**
         * mCls is the activity whose launch intent is forwarded and which is finished.
         */
        public JSCallback(WebviewActivity cls) {
            mCls = cls;
        }

        /**
         * Page scripts call this through the bridge; stage and callback are only logged. It either
         * finishes, or forwards the launch intent to ImageSelectionActivity with a photo limit and
         * a history-feed flag, then finishes.
         */
        @JavascriptInterface
        public void jsCallWebView(int stage, String callback) {
            NeoLog.debug(TAG, "jsCallWebView: "+stage+":"+callback);
            if (finishCurrentWeb) {
                mCls.finish();
            } else {
            	mCls.launchIntent.setClass(mCls, ImageSelectionActivity.class);
            	// Example: a limit of 0 becomes 9 and a limit of 4 stays 4, so the selection
            	// screen never gets 0.
            	mCls.launchIntent.putExtra("max_selected_photo_num", maxSelectedPhotoNum == 0 ? 9 : maxSelectedPhotoNum);
            	mCls.launchIntent.putExtra("extra_need_history_feed", true);
                mCls.startActivity(mCls.launchIntent);
                mCls.finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The finish is reported to ActivityInfo after the normal finish.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override 
	public void onPause() { 
	   // Pause is reported before the superclass call.
	   ActivityInfo.pauseActivity(getClass().getName());
	   super.onPause();
	} 
	
	@Override 
	public void onResume(){
		// Resume tracing brackets the superclass call, opening before it and closing after.
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}
	
	@Override 
	public void onStart () {
		// Start tracing uses the simple class name, unlike the other trace calls, which use the
		// full name.
		ActivityInfo.onStartTrace(getClass().getSimpleName());
	    super.onStart();  
	    ActivityInfo.endStartTrace(getClass().getSimpleName());	   
	}
	
	@Override
	public void onStop () {
		super.onStop();
		// Stop is reported after the superclass call.
		ActivityInfo.stopActivity ();
	}
}
