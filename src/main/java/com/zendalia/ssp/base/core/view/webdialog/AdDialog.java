/*
 * Hosts a full-screen AlertDialog whose content is the layout built by AdWebView, loads a URL into
 * it, and reports coarse progress codes to a PercentCallback. The constructor builds the dialog
 * and the web view at once; show() then sizes the window, attaches the web view's root layout and
 * starts loading. AdWebView reports page events back through WebViewCallback, which this class
 * turns into progress codes, a one-time click tracking report and dismissal. Dismissing the dialog
 * clears and destroys the web view.
 */
package com.zendalia.ssp.base.core.view.webdialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.frame.callback.PercentCallback;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.utils.Logger;

import java.lang.ref.WeakReference;

@TargetApi(16)
public class AdDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, DialogInterface.OnShowListener, AdWebView.WebViewCallback {

    /**
     * Stays null when the context was already gone at construction; show() then does nothing after
     * the first progress report.
     */
    private AlertDialog dialog;
    private PercentCallback listener;

    /**
     * Held weakly; if the referent has been cleared, createDialog builds neither the web view nor
     * the dialog.
     */
    private WeakReference<Context> contextRef;
    private AdWebView webView;
    private AdData adInfo;

    public AdDialog(WeakReference<Context> contextRef, AdData adInfo) {
        this.contextRef = contextRef;
        this.adInfo = adInfo;
        createDialog();
    }

    private void createDialog() {
        try {
            if (contextRef.get() != null) {
                webView = new AdWebView(contextRef.get(), this);

                dialog = new AlertDialog.Builder(contextRef.get(), AlertDialog.THEME_TRADITIONAL).create();
                dialog.setOnKeyListener(this);
                dialog.setOnShowListener(this);
                dialog.setOnDismissListener(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示弹出WebView
     *
     * @param url       地址
     * @param overlayed true:窗口浮于Activity、Dialog、ContextMenu之上, false:只局限于当前Activity中
     */
    public void show(String url, boolean overlayed) {
        if (listener != null) {
            listener.onPercent(5);
        }

        // A finishing Activity can no longer show a dialog window, so return before touching it;
        // code 5 has already been sent.
        if (contextRef.get() != null && contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing()) {
            return;
        }


        if (dialog != null && !dialog.isShowing()) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow == null) {
                Logger.d("window == null");
                return;
            }
            if (overlayed) {
                dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            if (listener != null) {
                listener.onPercent(1);
            }

            dialog.show();
            // The window is resized after show() to MATCH_PARENT in both directions, so the dialog
            // fills the screen instead of keeping the theme's dialog size.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
            // Null when AdWebView failed to build its layout, for example when a toolbar asset
            // cannot be opened; the dialog is then shown empty and no URL is loaded.
            if (webView.getRootView() != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setContentView(webView.getRootView(), params);
                // Clearing these flags lets fields in the loaded page take focus and raise the
                // soft keyboard.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                webView.loadUrl(url);
            }
        }
    }


    /**
     * 监听WebView加载进度
     * 5（调用展示方法）、1（打开自定义Dialog）、3（页面开始加载）、4（页面加载完毕）、2（关闭自定义Dialog）
     *
     * @param listener 接口
     */
    public void setListener(PercentCallback listener) {
        this.listener = listener;
    }

    public void setShareListener(ImageLoadCallback shareListener) {
        webView.setShareListener(shareListener);
    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public void onAdPageStarted() {
        if (listener != null) {
            listener.onPercent(3);
        }

        // Fires only while retryLimit is 1 and closeable is still false; closeable is set before
        // the report, so redirects and reloads that call onAdPageStarted again skip it.
        if (adInfo.retryLimit == 1L && !adInfo.closeable) {
            Logger.i("web 页开始加载   页面开始加载发送点击监播");
            adInfo.closeable = true;
            TrackManager.getInstance().reportHistory(adInfo.getTrackingUrls(1), adInfo.cookie);
        }
    }

    @Override
    public void onAdPageFinished() {
        if (listener != null) {
            listener.onPercent(4);
        }

    }

    /**
     * Reached from the toolbar close buttons and from AdWebView.destroy(); the isShowing check
     * makes the destroy path a no-op when it runs from onDismiss.
     */
    @Override
    public void onAdClose() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onPercent(2);
        }

        // Runs on every dismissal: the close button, Back with no history, or any other path;
        // destroy() calls back into onAdClose, which finds the dialog no longer showing.
        webView.clearWebCache();
        webView.destroy();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of Back is handled: true when the page stepped back in its history;
        // false lets the dialog's own Back handling close it. Key-down events always return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return webView.goBack();
        }

        return false;
    }

}
