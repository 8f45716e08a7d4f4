/*
 * Hosts a full-screen in-app web page for a URL passed in the launching intent, and can hand that
 * same intent on to ImageSelectionActivity. onCreate reads the extras, sets up the toolbar
 * buttons, configures and loads the WebView, and registers a receiver for a profile-success
 * broadcast. The webViewClient keeps every link inside the view, tracks the current address in
 * url, and swaps the refresh button for a spinning indicator while a page loads. The bottom back
 * button and the hardware back key walk the page history. When there is no history left, the back
 * key finishes the activity, first opening the main tabs or the login screen if the page was
 * launched from the splash screen. For third-party launches, a JavaScript bridge lets the page
 * forward the launching intent to photo selection.
 */
package cn.dradaria.neoshare.feed;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.view.XPopupMenu;

import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebviewActivity extends AbstractActivity implements
        OnClickListener {

    private static final String TAG = WebviewActivity.class.getSimpleName();
    private ImageView topBackView;
    /**
     * Despite its name this is the WebView itself; every page load, history check and reload goes
     * through it.
     */
    private WebView bottomBackView;
    private ImageView refreshButton;
    private ImageView refreshRepeatView;
    /**
     * Bottom back button, shown only while the WebView has history to go back to.
     */
    private ImageView bottomBackView2;
    /**
     * The address currently shown. It starts from the "url" extra and is updated by
     * shouldOverrideUrlLoading, so "open in browser" uses the latest in-page link.
     */
    private String url;
    private Animation rotateAnimation;
    private ImageView menuView;
    /**
     * The launching intent. It is reused with its extras when forwarding to
     * ImageSelectionActivity.
     */
    private Intent intent;
    private boolean fromSplash = false;
    private int maxSelectedPhotoNum;
    /**
     * Set only after registerReceiver succeeds, so onDestroy does not unregister a receiver that
     * onCreate never reached, for example when url is missing.
     */
    private boolean profileReceiverRegistered = false;

    /**
     * Reacts only to the profile-success action: it re-targets the launching intent, keeping all
     * its extras, to ImageSelectionActivity, starts it and closes this page.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.info("webviewactivity", "onReceive:" + action);
            if ("cn.dradaria.neoshare.onProfileSettingSuccess".equals(action)) {
                WebviewActivity.this.intent.setClass(getApplicationContext(), ImageSelectionActivity.class);
                startActivity(WebviewActivity.this.intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have decided to finish; in that case nothing is inflated or
        // registered.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_webview);
        showBackView();
        this.intent = getIntent();
        AppLog.info("webview", "action=" + this.intent.getAction());
        findViewById(R.id.bottombar).setVisibility(View.GONE);
        fromSplash = this.intent.getBooleanExtra("from_splash", false);
        // The overflow menu ("open in browser") is shown only for launches that are neither the
        // feed action nor a third-party start.
        if (!"action_feed".equals(this.intent.getAction())
                && !"cn.dradaria.neoshare.start_FROM_THIRD".equals(this.intent.getAction()))
            showMenuView();
        url = this.intent.getStringExtra("url"); //$NON-NLS-1$
        // Without a URL there is nothing to show, so the activity closes before any view or
        // receiver is set up.
        if (url == null) {
            finish();
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {//$NON-NLS-1$ //$NON-NLS-2$
            url = "http://" + url;//$NON-NLS-1$
        }
        topBackView = (ImageView) findViewById(R.id.webview_top_back);
        bottomBackView = (WebView) findViewById(R.id.webview);

        topBackView.setOnClickListener(this);
        refreshButton = (ImageView) findViewById(R.id.webview_refresh);
        refreshRepeatView = (ImageView) findViewById(R.id.refresh_repeat);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        refreshButton.setOnClickListener(this);
        bottomBackView2 = (ImageView) findViewById(R.id.webview_bottom_back);
        bottomBackView2.setOnClickListener(this);
        // Runs before any page has loaded, so canGoBack is false and the bottom back button starts
        // hidden.
        updateBackButtonState();
        menuView = (ImageView) findViewById(R.id.webview_menu);
        menuView.setOnClickListener(this);

        bottomBackView.getSettings().setJavaScriptEnabled(true);
        // Caching is disabled, so every load and reload fetches the page again.
        bottomBackView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        bottomBackView.getSettings().supportZoom();
        bottomBackView.getSettings().setBuiltInZoomControls(true);
        bottomBackView.getSettings().setDefaultFontSize(15);

        // Pick the default zoom from the screen density
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        // MEDIUM is the fallback for every density the switch does not list. For example, an xhdpi
        // (320) screen keeps MEDIUM; only low, medium and high densities are mapped.
        WebSettings.ZoomDensity mDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                mDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mDensity = WebSettings.ZoomDensity.FAR;
                break;
        }

        bottomBackView.getSettings().setDefaultZoom(mDensity);
        bottomBackView.getSettings().setUseWideViewPort(true);
        bottomBackView.getSettings().setLoadWithOverviewMode(true);
        bottomBackView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);

        AppLog.d("jdoe", "loadurl:" + url);//$NON-NLS-1$
        bottomBackView.loadUrl(url);
        // The clients are attached right after loadUrl, on the same call in onCreate.
        bottomBackView.setWebViewClient(webViewClient);
        bottomBackView.setWebChromeClient(webChromeClient);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.dradaria.neoshare.onProfileSettingSuccess");
        registerReceiver(profileReceiver, intentFilter);
        profileReceiverRegistered = true;

        // The bridge is exposed to page scripts only for third-party launches. Without an extra,
        // the photo limit defaults to 9.
        if ("cn.dradaria.neoshare.start_FROM_THIRD".equals(this.intent.getAction())) {
            AppLog.info(TAG, "third contest add js callback");
            maxSelectedPhotoNum = this.intent.getIntExtra("max_selected_photo_num", 9);
            bottomBackView.addJavascriptInterface(new JSCallback(this), JSCallback.NAME);
        }
    }

    class JSCallback {
        public static final String NAME = "WebViewFunc";
        private WebviewActivity mCls;

        public JSCallback(WebviewActivity cls) {
            mCls = cls;
        }

        @JavascriptInterface
        public void jsCallWebView(int index, String s) {
            AppLog.info(TAG, "jsCallWebView: " + index + ":" + s);
            mCls.intent.setClass(mCls, ImageSelectionActivity.class);
            mCls.intent.putExtra("max_selected_photo_num",
                    maxSelectedPhotoNum == 0 ? 9 : maxSelectedPhotoNum);
            mCls.startActivity(mCls.intent);
            mCls.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A second unregister of the same receiver would throw, hence the flag check and reset.
        if (profileReceiverRegistered) {
            unregisterReceiver(profileReceiver);
            profileReceiverRegistered = false;
        }
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        if (bottomBackView != null) {
            bottomBackView.destroy();
            bottomBackView = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean onCreateXPopupMenu(XPopupMenu menu) {

        AppLog.d("alice", "WebviewActivity onCreateXPopupMenu");

        menu.addItem(new XPopupMenu.XMenuItem(this, getResources().getString(R.string.open_in_browser)));

        return super.onCreateXPopupMenu(menu);
    }

    @Override
    protected boolean onXMenuItemSelected(XPopupMenu.XMenuItem mItem) {
        AppLog.d("alice", "WebviewActivity onXMenuItemSelected item.id:" + mItem.getId());

        // Only item id 1 has an action. Any other id just goes to the base class.
        switch (mItem.getId()) {
            case 1:// open in browser
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // Uses the latest tracked address rather than the original extra. When no activity
                // can handle the VIEW intent, the exception is caught and printed and the page
                // stays open.
                Uri content_url = Uri.parse(url);
                if (content_url != null) {
                    intent.setData(content_url);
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
        return super.onXMenuItemSelected(mItem);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The top back button closes the page outright, while the bottom one steps back
            // through the web history.
            case R.id.webview_top_back:
                finish();
                break;
            case R.id.webview_refresh:
                bottomBackView.reload();
                break;
            case R.id.webview_bottom_back:
                if (bottomBackView.canGoBack()) {
                    AppLog.d("jdoe", "webview_bottom_back:canGoBack");//$NON-NLS-1$
                    bottomBackView.goBack();
                }
                // Refreshes the button after the click, whether or not a step back happened.
                updateBackButtonState();
                break;
        }
    }

    private void updateBackButtonState() {
        AppLog.d("jdoe", "setBackwordImageStatus");//$NON-NLS-1$
        if (bottomBackView != null) {
            // The bottom back button is visible exactly when the WebView reports history. With the
            // WebView already cleared, the button is left unchanged.
            if (!bottomBackView.canGoBack())
                bottomBackView2.setVisibility(View.GONE);
            else
                bottomBackView2.setVisibility(View.VISIBLE);
        }
    }

    // event listener for the webview
    private WebViewClient webViewClient = new WebViewClient() {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLog.d("jdoe", "webview:shouldOverrideUrlLoading");//$NON-NLS-1$
            if (url != null && !url.startsWith("neoshare://")) {
                WebviewActivity.this.url = url;//$NON-NLS-1$
                view.loadUrl(url);
            }
            return true;
        }

        // End load resource, so stop animation
        public void onPageFinished(WebView view, String url) {
            // Mirrors onPageStarted: it stops the spin, hides the indicator and restores the
            // refresh button. History may have grown, so the back button is updated too.
            AppLog.d("jdoe", "webview:onPageFinished");//$NON-NLS-1$
            if (rotateAnimation != null)
                refreshRepeatView.clearAnimation();
            refreshRepeatView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);

            updateBackButtonState();
            super.onPageFinished(view, url);
        }

        // Errors are only logged; the base handling decides what the page shows.
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            AppLog.d("jdoe", "webview:onReceivedError");//$NON-NLS-1$
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onLoadResource(WebView view, String url) {
            AppLog.d("jdoe", "webview:onLoadResource");//$NON-NLS-1$
            super.onLoadResource(view, url);
        }

        // Display loading animation
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hides the refresh button and spins the indicator in its place until onPageFinished.
            AppLog.d("jdoe", "webview:onPageStarted->" + url);//$NON-NLS-1$
            refreshButton.setVisibility(View.GONE);
            refreshRepeatView.setVisibility(View.VISIBLE);
            if (rotateAnimation != null)
                refreshRepeatView.startAnimation(rotateAnimation);
            super.onPageStarted(view, url, favicon);
        }

        // Auth and login requests are logged and left to the base client.
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            AppLog.d("jdoe", "webview:onReceivedHttpAuthRequest");//$NON-NLS-1$
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        public void onReceivedLoginRequest(WebView view, String realm,
                String account, String args) {
            AppLog.d("jdoe", "webview:onReceivedLoginRequest");//$NON-NLS-1$
            super.onReceivedLoginRequest(view, realm, account, args);
        }

    };

    /**
     * The page's title becomes the activity title as soon as the WebView reports it.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            setTitleText(title);
        }
    };

    /**
     * The back key is always consumed. Other keys go to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppLog.d("jdoe", "onKeyDown");//$NON-NLS-1$
            // With web history, back steps one page back in the WebView. Only on the first page
            // does it leave the activity.
            if (bottomBackView.canGoBack()) {
                bottomBackView.goBack();
                updateBackButtonState();
            } else {
                // When the page was opened from the splash screen there is nothing underneath it.
                // It therefore opens the main tabs for a logged-in user, or the login screen
                // otherwise, before finishing.
                if (fromSplash) {
                    if (LoginHelper.isLoggedIn(WebviewActivity.this)) {
                        startActivity(new Intent(WebviewActivity.this, FragmentTabsActivity.class));
                    } else {
                        startActivity(new Intent(WebviewActivity.this, NubiaLoginActivity.class));
                    }
                }
                finish();
            }
            return true;
        } else {
            AppLog.d("jdoe", "onKeyDown 2");//$NON-NLS-1$
            return super.onKeyDown(keyCode, event);
        }
    }
}
