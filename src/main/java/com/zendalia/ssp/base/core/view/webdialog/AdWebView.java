/*
 * Builds an in-app web page viewer: a WebView above a bottom toolbar, an error overlay and a
 * lazily added progress bar, all in one FrameLayout returned by getRootView(). The constructor
 * does all the building, so a caller then only calls loadUrl(), and later clearWebCache() and
 * destroy(). A WebViewClient sends non-web schemes to other apps, tracks load errors to toggle the
 * overlay and forwards page start and finish to a WebViewCallback. A WebChromeClient drives the
 * progress bar and keeps title and icon for sharing. Page downloads go to DownloadManager, with a
 * shared list of in-flight URLs blocking duplicates.
 */
package com.zendalia.ssp.base.core.view.webdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.callback.TaskListener;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.download.model.DownloadSession;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.utils.DrawableUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@Instrumented
public class AdWebView implements View.OnClickListener {

    /**
     * Tag strings matched in onClick; index 0 plus "_finish" also names the close button's asset.
     * Of these, only "back_finish" is assigned to a view here, alongside "share" and "hj_error".
     */
    private static final String[] BUTTON_TAGS = {"back", "forward", "refesh", "close"};

    private WeakReference<Context> contextRef;
    private WebViewCallback callback;
    private ImageLoadCallback shareListener;

    private ViewGroup rootLayout;
    private ViewGroup errorLayout;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Edge length of a toolbar button in pixels; it is also the toolbar height and the base for
     * the icon, error image and progress bar sizes.
     */
    private int buttonSize;

    /**
     * Set by loadUrl and by the page client; it is the text or URL handed out by the share button.
     */
    String currentUrl = "";
    String pageTitle = "";
    Bitmap pageIcon = null;

    /**
     * URLs whose download was started and has not reported an error or a pause; onDownloadStart
     * checks it to block duplicate starts.
     */
    private ArrayList<String> downloadingUrls = new ArrayList<>();

    AdWebView(Context context, WebViewCallback adInfo) {
        // 14% of the first value from SdkUtils.getScreenSize, truncated: 1080 gives 151.2, so 151
        // px.
        buttonSize = (int) (SdkUtils.getScreenSize(context, true)[0] * 0.14);
        this.callback = adInfo;

        // If building throws, for example because a toolbar asset cannot be opened, rootLayout
        // stays null and AdDialog shows no content.
        try {
            contextRef = new WeakReference<>(context);
            initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @SuppressLint("SetJavaScriptEnabled")

    private static void configureWebView(Context context, WebView webView,
                                         WebViewClient webViewClient, WebChromeClient webChromeClient) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Remote debugging of page contents follows the host app's debuggable flag, so it is on
        // only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDomStorageEnabled(true);

        // Set cache size to 5 MB
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        // Enable cache
        webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        // Density buckets map to a default zoom: 240, 320 (XHIGH) and 213 (TV) use FAR, 160 uses
        // MEDIUM and 120 uses CLOSE; any other density, such as 480, leaves the setting untouched.
        if (densityDpi == 240) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (densityDpi == 160) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (densityDpi == 120) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (densityDpi == DisplayMetrics.DENSITY_TV) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }

        if (webViewClient != null) {
            // The parameter is typed WebView, so for a non-null view this test is true and the
            // client is always installed through the instrumentation helper.
            if (!(webView instanceof WebView)) {
                webView.setWebViewClient(webViewClient);
            } else {
                WebViewInstrumentation.setsetWebViewClient(webView, webViewClient);
            }
        }
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }

        webView.setHorizontalScrollBarEnabled(false);//水平不显示
        webView.setVerticalScrollBarEnabled(false); //垂直不显示
    }

    public void setShareListener(ImageLoadCallback listener) {
        this.shareListener = listener;
    }

    public View getRootView() {
        return rootLayout;
    }

    /**
     * Children stack in the order they are added: the error view covers the web container and the
     * toolbar is drawn above both. The web container's bottom margin equals the toolbar height, so
     * the page is not hidden behind the toolbar.
     */
    private void initLayout() throws IOException {
        if (contextRef.get() != null) {

            FrameLayout contentLayout = new FrameLayout(contextRef.get());
            FrameLayout.LayoutParams LayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LayoutParams.setMargins(0, 0, 0, buttonSize);
            contentLayout.addView(buildWebContainer(), LayoutParams);
            contentLayout.addView(buildErrorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            contentLayout.addView(buildToolbar(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonSize, Gravity.BOTTOM));
            rootLayout = contentLayout;
        }
    }

    @SuppressLint("NewApi")
    private View buildErrorView() {

        // Exceptions are caught here, so if the error image cannot be read, the overlay is still
        // returned as a blank white view. It starts INVISIBLE and onReceivedError shows it.
        try {
            errorLayout = new FrameLayout(contextRef.get());
            errorLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            errorLayout.setVisibility(View.INVISIBLE);

            ImageView errorIcon = new ImageView(contextRef.get());
            errorIcon.setOnClickListener(this);
            // Tapping the error image reloads the page through onClick.
            errorIcon.setTag("hj_error");

            InputStream mapIs = contextRef.get().getAssets().open(String.format("nubia_ad/%s.png", "hj_error"));
            Drawable drawable = Drawable.createFromStream(mapIs, "hj_error");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                errorIcon.setBackgroundDrawable(drawable);
            } else {
                errorIcon.setBackground(drawable);
            }
            // The image is a square four button sizes wide, centered: 604 px when buttonSize is
            // 151.
            errorLayout.addView(errorIcon, new FrameLayout.LayoutParams(buttonSize * 4, buttonSize * 4, Gravity.CENTER));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return errorLayout;
    }

    @SuppressLint("NewApi")
    private View buildToolbar() throws IOException {
        RelativeLayout toolbarLayout = null;
        if (contextRef.get() == null) {
            return toolbarLayout;
        }

        toolbarLayout = new RelativeLayout(contextRef.get());
        toolbarLayout.setBackgroundColor(Color.WHITE);
        toolbarLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

        ImageView finishIcon = new ImageView(contextRef.get());
        FrameLayout buttonBgFrameLayout = new FrameLayout(contextRef.get());
        buttonBgFrameLayout.setTag(BUTTON_TAGS[0] + "_finish");
        buttonBgFrameLayout.setOnClickListener(this);

        // Opening the asset is not caught here; a missing file throws IOException out through
        // initLayout to the constructor.
        InputStream mapIs = contextRef.get().getAssets().open(String.format("nubia_ad/%s.png", BUTTON_TAGS[0] + "_finish"));
        Drawable drawable = Drawable.createFromStream(mapIs, BUTTON_TAGS[0] + "_finish");

        StateListDrawable stateListDrawable = DrawableUtils.createColorStateDrawable(Color.WHITE, Color.rgb(226, 226, 226));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            buttonBgFrameLayout.setBackgroundDrawable(stateListDrawable);
        } else {
            buttonBgFrameLayout.setBackground(stateListDrawable);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        toolbarLayout.addView(buttonBgFrameLayout, layoutParams);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            finishIcon.setBackgroundDrawable(drawable);
        } else {
            finishIcon.setBackground(drawable);
        }
        // With buttonSize 151, d is 75, so the close icon is 37 wide by 75 tall, while the share
        // icon below is 75 square.
        int d = (int) (buttonSize * 0.5);
        buttonBgFrameLayout.addView(finishIcon, new FrameLayout.LayoutParams(d / 2, d, Gravity.CENTER));


        ImageView shareIcon = new ImageView(contextRef.get());
        FrameLayout buttonBgFrameLayout2 = new FrameLayout(contextRef.get());
        buttonBgFrameLayout2.setOnClickListener(this);
        buttonBgFrameLayout2.setTag("share");

        InputStream mapIs2 = contextRef.get().getAssets().open(String.format("nubia_ad/%s.png", "share"));
        Drawable drawable2 = Drawable.createFromStream(mapIs2, "share");

        StateListDrawable stateListDrawable2 = DrawableUtils.createColorStateDrawable(Color.WHITE, Color.rgb(226, 226, 226));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            buttonBgFrameLayout2.setBackgroundDrawable(stateListDrawable2);
        } else {
            buttonBgFrameLayout2.setBackground(stateListDrawable2);
        }
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolbarLayout.addView(buttonBgFrameLayout2, layoutParams2);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            shareIcon.setBackgroundDrawable(drawable2);
        } else {
            shareIcon.setBackground(drawable2);
        }
        int d2 = (int) (buttonSize * 0.5);
        buttonBgFrameLayout2.addView(shareIcon, new FrameLayout.LayoutParams(d2, d2, Gravity.CENTER));

        return toolbarLayout;
    }

    private View buildWebContainer() {

        FrameLayout webContainerLayout = null;

        if (contextRef.get() == null) {
            return webContainerLayout;
        } else {
            webContainerLayout = new FrameLayout(contextRef.get());
        }

        webView = new WebView(contextRef.get());
        // 0 leaves the initial scale to the WebView's default.
        webView.setInitialScale(0);
        configureWebView(contextRef.get(),
                webView, new WebViewClient() {
                    // Stays -99 until the first page starts. onPageStarted sets 200 and
                    // onReceivedError overwrites it, so onPageFinished can tell whether the load
                    // since the last start failed.
                    private int errorCode = -99;

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view,
                                                            final String url) {
                        Logger.v("shouldOverrideUrlLoading   :   " + url);

                        try {
                            //网页内拨打电话
                            if (url.startsWith("tel:")) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                if (contextRef.get() != null) {
                                    contextRef.get().startActivity(intent);
                                }
                                return true;
                            }
                            //网页内发送短信
                            if (url.startsWith("smsto:") || url.startsWith("sms:")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (contextRef.get() != null) {
                                    contextRef.get().startActivity(intent);
                                }
                                return true;
                            }
                            // Any other non-web scheme, for example mailto:, is offered to a
                            // matching app. Component and selector are cleared so the URL alone
                            // picks the target.
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setSelector(null);
                                }
                                if (contextRef.get() != null) {
                                    contextRef.get().startActivity(intent);
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            //do-nothing
                        }

                        // Reached when startActivity threw, such as when no app handles the
                        // scheme; returning true still keeps the WebView from loading the URL
                        // itself.
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            return true;
                        }

                        // 实现超链接在一个WebView里的加载 && 实现302回跳识别用户配置浏览器行为
                        try {
                            // SRC_ANCHOR_TYPE means a tapped link, which is loaded explicitly in
                            // this view. Type 0 (UNKNOWN_TYPE), logged as a 302, returns false so
                            // the WebView follows it itself; every other type also ends in false.
                            int type = view.getHitTestResult().getType();
                            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                Logger.v("shouldOverrideUrlLoading    超链     ：   " + url);
                                view.loadUrl(url);
                                return true;
                            } else if (type == 0) {
                                Logger.v("shouldOverrideUrlLoading     302    ：   " + url);
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Logger.v("onPageStarted     页面开始加载    ：   " + url);

                        currentUrl = url;
                        errorCode = 200;
                        if (callback != null) {
                            callback.onAdPageStarted();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Logger.v("onPageFinished     页面加载完成    ：   " + url);

                        // Callbacks arrive as onPageStarted, then onReceivedError, then
                        // onPageFinished, so a failed load keeps the overlay visible and only a
                        // load with no error hides it.
                        if (errorCode == 200) {
                            errorLayout.setVisibility(View.INVISIBLE);
                        }

                        currentUrl = url;
                        if (callback != null) {
                            callback.onAdPageFinished();
                        }
                        WebViewInstrumentation.webViewPageFinished(AdWebView.class, view);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        this.errorCode = errorCode;
                        errorLayout.setVisibility(View.VISIBLE);
                        Logger.i("onReceivedError() \n" +
                                " errorCode:" + errorCode + "\n" +
                                " description" + description + "\n" +
                                " failingUrl" + failingUrl);
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Pages with certificate errors are never loaded; this path does not show
                        // the error overlay.
                        handler.cancel();
                    }
                }, new WebChromeClient() {

                    // The progress value last drawn; it is reset to 0 when a load reaches 100.
                    private int lastProgress;

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        WebViewInstrumentation.setProgressChanged(view, newProgress);
                        Logger.i("newProgress:" + newProgress);

                        try {
                            if (newProgress > 99) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    progressBar.setProgress(lastProgress = 0);
                                }
                            } else {

                                // The first report below 100 only creates the bar and adds it at
                                // the top of rootLayout, buttonSize / 15 tall (10 px for 151); it
                                // sets no value on that call.
                                if (progressBar == null) {
                                    progressBar = new ProgressBar(contextRef.get(), null, android.R.attr.progressBarStyleHorizontal);
                                    Drawable progressDrawable = new ClipDrawable(new ColorDrawable(Color.parseColor("#ff8800")), Gravity.START, ClipDrawable.HORIZONTAL);
                                    progressBar.setProgressDrawable(progressDrawable);

                                    rootLayout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonSize / 15, Gravity.TOP));
                                } else {
                                    // The bar updates only on a rise of 5 or more over the last
                                    // drawn value: from 10, a report of 14 is ignored and 15 is
                                    // drawn.
                                    if ((newProgress - lastProgress) > 4) {
                                        progressBar.setProgress(lastProgress = newProgress);
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);

                        // Title and icon are kept for the share button's callback.
                        pageTitle = title;
                    }

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        super.onReceivedIcon(view, icon);
                        pageIcon = icon;
                    }

                    @Override
                    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                        super.onReceivedTouchIconUrl(view, url, precomposed);
                    }

                });


        webView.setDownloadListener(new DownloadListener() {

            // Holds the URL and length of the most recent download started in the else branch; the
            // matching branch never replaces it.
            DownloadSession session;

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Empty URLs and unknown or zero lengths (reported as -1 or 0) are ignored, so
                // such links do nothing.
                if (TextUtils.isEmpty(url) || contentLength <= 0) {
                    return;
                }

                //正在下载
                if (downloadingUrls.contains(url)) {
                    SdkUtils.showToast("正在下载...");
                    return;
                }

                //存在下载session
                if (session != null && url.equals(session.getUrl())) {
                    String savePath = session.getSavePath();
                    if (DownloadManager.getInstance(contextRef).isAppInstalled(savePath)) {
                        if (DownloadManager.getInstance(contextRef).launchApp(savePath, -1)) {//已安装 直接打开
                            Logger.i("WebView 打开 已安装 app--->" + savePath);
                            return;
                        }
                    }
                    downloadingUrls.add(url);
                    DownloadManager.getInstance(contextRef).startDownload(createDownloadTask(url));
                } else {//没有下载则进入下载
                    downloadingUrls.add(url);
                    DownloadItem item = createDownloadTask(url);
                    DownloadManager.getInstance(contextRef).startDownload(item);
                    session = new DownloadSession(url, contentLength);
                }
            }

        });
        webContainerLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webContainerLayout;
    }

    private DownloadItem createDownloadTask(final String url) {
        DownloadItem taskInfo = new DownloadItem();
        // The task gets a trimmed URL, but the listener removes the untrimmed url, which is the
        // same string onDownloadStart added to downloadingUrls.
        taskInfo.setName(UrlUtils.getFileName(url));
        taskInfo.setDownLoadUrl(url.trim());
        taskInfo.setStateTracker(new TaskListener() {

            @Override
            public void onStart(DownloadItem downloadTask) {

            }

            @Override
            public void onError(DownloadItem downloadTask, int errorCode, String message) {
                downloadingUrls.remove(url);
            }

            @Override
            public void onPause(DownloadItem downloadTask) {
                downloadingUrls.remove(url);
            }

            @Override
            public void onCancel(DownloadItem downloadTask) {

            }

            @Override
            public void onComplete(DownloadItem downloadTask) {

            }


        });
        return taskInfo;
    }

    /**
     * Implemented by AdDialog. Start and finish come from the page client; close comes from the
     * toolbar buttons and from destroy().
     */
    public static interface WebViewCallback {

        void onAdPageStarted();

        void onAdPageFinished();

        void onAdClose();
    }

    public void loadUrl(String url) {
        // A null or empty URL, or a missing WebView, is ignored. currentUrl is set at once, so
        // sharing works before onPageStarted fires.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.clearHistory();
            webView.loadUrl(url);
            currentUrl = url;
        }
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, AdWebView.class);
        String clickTag = (String) v.getTag();

        // "back_finish" and "close" both ask the callback to close; "refesh" and the error image
        // both reload.
        if ((BUTTON_TAGS[0] + "_finish").equals(clickTag)) {
            if (callback != null) {
                callback.onAdClose();
            }
        } else if ("share".equals(clickTag)) {

            Logger.i("share click");
            // With no shareListener, the URL is shared as plain text through the system chooser.
            // Otherwise the listener gets the title, URL and icon last reported, which may still
            // be empty or null if the page has not sent them.
            if (shareListener == null) {
                Logger.i("adShareClickListener not null");
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                shareIntent.setType("text/plain");
                if (contextRef.get() != null) {
                    Logger.i(".startActivity(Intent.createChooser(shareIntent, 分享到)");
                    contextRef.get().startActivity(Intent.createChooser(shareIntent, "分享到"));
                }
            } else {
                if (contextRef.get() != null) {
                    shareListener.onBitmapLoaded(contextRef.get(), pageTitle, currentUrl, pageIcon);
                }
            }

        } else if (BUTTON_TAGS[1].equals(clickTag)) {
            goForward();
        } else if (BUTTON_TAGS[2].equals(clickTag) || "hj_error".equals(clickTag)) {
            reloadPage();
        } else if (BUTTON_TAGS[3].equals(clickTag)) {
            if (callback != null) {
                callback.onAdClose();
            }
        }
    }

    private void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    private boolean goForward() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            return true;
        }
        return false;
    }

    /**
     * Package-private for AdDialog's Back handling; returns true only when there was history to
     * step back through.
     */
    boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Notifies onAdClose before destroying; when called from AdDialog.onDismiss the dialog is
     * already hidden, so that call changes nothing.
     */
    void destroy() {
        if (callback != null) {
            callback.onAdClose();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    void clearWebCache() {

        if (webView != null) {
            webView.removeAllViews();
            // false clears only the in-memory cache and keeps the disk cache files.
            webView.clearCache(false);
            webView.clearSslPreferences();
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
        }
    }
}
