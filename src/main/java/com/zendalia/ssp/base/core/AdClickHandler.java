/*
 * Turns ad actions coming from the rendering frame into Android actions. A click branches on
 * requestType into an in-app web dialog, an external browser, a deep link, or an app-launch,
 * app-store or download path. A download may show a file-name dialog and a non-wifi confirmation
 * before a DownloadItem is queued in DownloadManager. All paths share contextRef, which falls back
 * to the application context when cleared, and report integer status codes through statusListener.
 * Tracking mostly goes through trackAdEvent, which reports show and click at most once per AdData.
 * For one cookie value, the click URL is first resolved by a request whose JSON reply supplies the
 * download link and click id.
 */
package com.zendalia.ssp.base.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendalia.ssp.base.AppConstants;
import com.zendalia.ssp.base.core.ad.request.AdCache;
import com.zendalia.ssp.base.core.ad.request.AdRequest;
import com.zendalia.ssp.base.core.ad.request.UrlRequestCallback;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.ad.request2.ErrorInfo;
import com.zendalia.ssp.base.core.callback.StringCallback;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.callback.TaskListener;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.frame.render.FrameListener;
import com.zendalia.ssp.base.core.frame.render.FrameRenderer;
import com.zendalia.ssp.base.core.frame.callback.ActionCallback;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.frame.callback.PercentCallback;
import com.zendalia.ssp.base.core.frame.callback.ProgressCallback;
import com.zendalia.ssp.base.core.frame.callback.ReadyCallback;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.view.AdContentView;
import com.zendalia.ssp.base.core.view.FileNameDialog;
import com.zendalia.ssp.base.core.view.media.ImageLoader2;
import com.zendalia.ssp.base.core.view.webdialog.AdDialog;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the FrameListener the frame calls for requests, clicks, downloads, visibility checks,
 * image loading and renderer creation.
 */
public class AdClickHandler implements FrameListener {

    /**
     * Passed as the callback argument of every TrackManager.reportWithCallback call made in
     * trackAdEvent.
     */
    private ReadyCallback adSlot;

    /**
     * Receives every code sent through notifyStatus and is also handed to each AdDialog; while
     * null, status codes are dropped.
     */
    private PercentCallback statusListener; // 广告状态监听


    /**
     * Overwritten on each onStartRequestAd, so only the most recent request's record is kept.
     */
    private AdRecord requestParams; // 广告位请求时的params

    /**
     * Handed to each AdDialog as its share listener in showWebPage.
     */
    private ImageLoadCallback eventListener; // 广告事件监听

    /**
     * Weak so this handler does not keep an Activity alive; get() is re-read at each use because
     * it may be cleared between a click and a delayed Runnable.
     */
    protected WeakReference<Context> contextRef;

    public AdClickHandler(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    public void setStatusListener(PercentCallback listener) {
        statusListener = listener;
    }

    @Override
    public void setEventListener(ImageLoadCallback listener) {
        eventListener = listener;
    }

    @Override
    public synchronized final void onStartRequestAd(AdRequestParams adSlot, AdRecord records, ActionCallback callback) {
        Logger.info("adcontroller onStartRequestAd ");
        requestParams = records;
        AdCache.getInstance().requestAd(adSlot, records, callback);
    }

    @Override
    public void onAdClick(final AdData adData) {
        // 点击广告
        handleClick(adData, null);
    }

    @Override
    public void onAdDownload(final AdData adData) {
        // 下载广告
        if (TextUtils.isEmpty(adData.pageUrl) || !openInstalledApp(adData.pageUrl.trim(), adData)){
            // isClicked keeps the resolve request to one per AdData: once a reply has been
            // accepted, later calls go straight to downloadOrConfirm with the stored errorMsg.
            if (adData.cookie!= null && adData.cookie.equals("guangdiantong") && adData.dspName!= null && !adData.isClicked){
                // Fills the click placeholders from the ad's sizes and touch points, e.g.
                // "w=__WIDTH__&dx=__DOWN_X__" with adWidth 640 and downX 12 becomes "w=640&dx=12".
                String exp1 = adData.dspName.replace("__REQ_WIDTH__", adData.reqWidth + "").replace("__REQ_HEIGHT__",adData.reqHeight + "")
                        .replace("__WIDTH__",adData.adWidth + "").replace("__HEIGHT__",adData.adHeight + "")
                        .replace("__DOWN_X__",adData.downX + "").replace("__DOWN_Y__",adData.downY + "")
                        .replace("__UP_X__",adData.upX + "").replace("__UP_Y__",adData.upY + "");
                    // Only a reply whose "ret" is 0 continues to a download; any other ret, or a
                    // parse error, ends the action with no status sent and no fallback.
                    new UrlRequestCallback(exp1, new StringCallback() {
                    @Override
                    public void onResult(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("ret") == 0) {
                                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                String dstlink = jsonObjectData.getString("dstlink");
                                String clickid = jsonObjectData.getString("clickid");
                                // errorMsg now holds the returned link, which buildDownloadTask
                                // uses as the download URL and showFileNameDialog uses to suggest
                                // a file name.
                                adData.errorMsg = dstlink;
                                adData.clickId = clickid;
                                adData.isClicked = true;
                                downloadOrConfirm(adData, null);
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            } else {
                // For other cookie values, or an already resolved ad, errorMsg is used as it
                // stands.
                downloadOrConfirm(adData, null);
            }
        }
    }

    @Override
    public void reportError(AdData adData, int errCode, String errMsg) {

        ErrorInfo errorInfo = new ErrorInfo(adData.extTag, adData.slotId, errCode, errMsg);
            new AdRequest(errorInfo, new AdRecord(), new ProgressCallback(){

                @Override
                public void onProgress(String str, int i) {

                }

                @Override
                public void onFinish() {

                }
            }).execute();
    }

    /**
     * listener is forwarded only into the download path (requestType 2 and 4) and gets start,
     * pause and cancel events from the queued task.
     */
    public void handleClick(final AdData ad, final TaskListener listener) {
        Logger.debug("clickAd----"+ Logger.formatTime(System.currentTimeMillis()));
        // While AppConstants.enabled is set, every click opens one fixed web page, whatever the ad
        // data holds.
        if (AppConstants.enabled){
            String url = "https://m.dianping.com/mobile/event/list&utm=w_nubia";
            showWebPage(ad, url, true);
        } else {
            int netType = NetworkUtils.getNetworkType();
            // A network type of -1 blocks the click with a toast, except for LOCKAD ads, which
            // continue offline.
            if ((netType == -1 ) && ad.adType != ConstantPool.AdType.LOCKAD.getType()) {
                Logger.error("点击广告时当前网络不可用");
                SdkUtils.showToast("无网络");
                return;
            }
            // requestType 2 may go on with an empty dspName because it relies on pageUrl and the
            // download link; every other type needs a click URL in dspName.
            if ((ad.requestType == 2) || !TextUtils.isEmpty(ad.dspName)) {
                // A requestType other than 1 to 4 matches no case and does nothing.
                switch (ad.requestType) {
                    case 1: // 普通落地页
                        String exp = "";
                        // Besides the double-underscore placeholders, case 1 also fills the
                        // ${down_x}-style touch placeholders before the page opens.
                        if (ad.cookie!= null && ad.cookie.equals("guangdiantong") && ad.dspName!= null) {
                            exp = ad.dspName.replace("${down_x}", ad.downX + "").replace("${down_y}",ad.downY + "")
                                    .replace("${up_x}", ad.upX + "").replace("${up_y}", ad.upY + "")
                                    .replace("__REQ_WIDTH__", ad.reqWidth + "").replace("__REQ_HEIGHT__",ad.reqHeight + "")
                                    .replace("__WIDTH__",ad.adWidth + "").replace("__HEIGHT__",ad.adHeight + "")
                                    .replace("__DOWN_X__",ad.downX + "").replace("__DOWN_Y__",ad.downY + "")
                                    .replace("__UP_X__",ad.upX + "").replace("__UP_Y__",ad.upY + "");
                        } else {
                            exp = ad.dspName;
                        }
                        // LOCKAD ads do not open a page: the expanded URL is written back into
                        // dspName and the click tracking URLs are reported directly, without the
                        // once-only check in trackAdEvent.
                        if (ConstantPool.AdType.LOCKAD.getType() == (ad.adType)) {
                            ad.dspName = exp;
                            TrackManager.getInstance().reportHistory(ad.getTrackingUrls(1),ad.cookie);
                        } else {
                            showWebPage(ad, exp, true);
                        }
                        break;
                    case 2:
                        // Status 35 is sent before the 50 ms delayed post, so the listener hears
                        // of the action before any app or store opens.
                        notifyStatus(35);
                        SdkUtils.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                launchAdInternal(ad, listener);
                            }
                        }, 50);
                        break;
                    case 3:
                            String exp2 = "";
                        if (ad.cookie!= null && ad.cookie.equals("guangdiantong") && ad.dspName!= null) {
                            exp2 = ad.dspName.replace("__REQ_WIDTH__", ad.reqWidth + "").replace("__REQ_HEIGHT__",ad.reqHeight + "")
                                    .replace("__WIDTH__",ad.adWidth + "").replace("__HEIGHT__",ad.adHeight + "")
                                    .replace("__DOWN_X__",ad.downX + "").replace("__DOWN_Y__",ad.downY + "")
                                    .replace("__UP_X__",ad.upX + "").replace("__UP_Y__",ad.upY + "");
                        } else {
                            exp2 = ad.dspName;
                        }
                        // The click is tracked before the browser launch, so it counts even if
                        // that launch fails below.
                        trackAdEvent(ad, 1);
                        // LOCKAD keeps the expanded URL in dspName and stops here, without opening
                        // a browser.
                        if (ConstantPool.AdType.LOCKAD.getType() == (ad.adType)) {
                            ad.dspName = exp2;
                            return;
                        }
                        notifyStatus(35);
                        final String targetUrl = exp2;
                        SdkUtils.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK is needed because the activity is started from an
                                    // application context rather than an Activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // If this package is installed, the intent is pinned to it;
                                    // otherwise Android picks any handler of ACTION_VIEW.
                                    boolean installed = DownloadManager.getInstance(contextRef).isAppInstalled("cn.dradaria.browser");
                                    if (installed){
                                        intent.setPackage("cn.dradaria.browser");
                                    }

                                    intent.setData(Uri.parse(targetUrl));
                                    // A cleared contextRef falls back to the SDK's application
                                    // context.
                                    if (contextRef.get() == null) {
                                        SdkUtils.getAppContext().startActivity(intent);
                                    } else {
                                        contextRef.get().getApplicationContext().startActivity(intent);
                                    }
                                }
                                catch (Exception e) {
                                    Logger.error("跳转系统浏览器 失败");
                                    Logger.logException(e);
                                    // When no browser can be started, non-LOCKAD ads fall back to
                                    // the in-app web page, with canClose false so showWebPage
                                    // sends no click tracking.
                                    if (ConstantPool.AdType.LOCKAD.getType() != (ad.adType)) {
                                        showWebPage(ad, targetUrl, false);
                                    }
                                }
                            }
                        }, 50);
                        break;
                    case 4:
                        // Deep link first, then the app store or download path as fallbacks.
                        openDeepLink(ad, listener); //优先deeplink
                        break;
                    default:
                }
            } else {
                Logger.error("点击地址为空");
            }
        }
    }

    /**
     * Tries, in order: the app store when bidPrice is 1, launching the installed pageUrl package,
     * the app store again, then resolve and download. With bidPrice 1, a failed store open is
     * tried once more after the launch attempt.
     */
    private void launchAdInternal(final AdData ad, final TaskListener listener) {
        if (!TextUtils.isEmpty(ad.pageUrl)) {
            if (1 == ad.bidPrice && tryOpenAppStore(ad)){
                return;
            }
            if (openInstalledApp(ad.pageUrl.trim(), ad)) {
                // A successful launch reports the type 5 tracking URLs directly, on top of the
                // click that openInstalledApp already tracked.
                TrackManager.getInstance().reportHistory(ad.getTrackingUrls(5),ad.cookie);
                return;
            }
            if (tryOpenAppStore(ad)){
                return;
            }
        }
        // Same once-only resolve request as in onAdDownload; on success the resolved link becomes
        // errorMsg before the download path.
        if (ad.cookie!= null && ad.cookie.equals("guangdiantong") && ad.dspName!= null && !ad.isClicked){
            Logger.debug("广点通");
            String exp3 = ad.dspName.replace("__REQ_WIDTH__", ad.reqWidth + "").replace("__REQ_HEIGHT__",ad.reqHeight + "")
                    .replace("__WIDTH__",ad.adWidth + "").replace("__HEIGHT__",ad.adHeight + "")
                    .replace("__DOWN_X__",ad.downX + "").replace("__DOWN_Y__",ad.downY + "")
                    .replace("__UP_X__",ad.upX + "").replace("__UP_Y__",ad.upY + "");
            new UrlRequestCallback(exp3, new StringCallback() {
                @Override
                public void onResult(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("ret") == 0) {
                            JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            String dstlink = jsonObjectData.getString("dstlink");
                            String clickid = jsonObjectData.getString("clickid");
                            ad.errorMsg = dstlink;
                            ad.clickId = clickid;
                            ad.isClicked = true;
                            downloadOrConfirm(ad, listener);
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        } else {
            downloadOrConfirm(ad, listener);
        }
    }


    private void openDeepLink(final AdData ad, final TaskListener listener) {
        // Only the setup runs in this try; the deep-link work runs later in the posted Runnable,
        // whose errors are caught there.
        try {
            Logger.debug("toDeeplink  start：  ");
            // An application context is used because the intent carries NEW_TASK and may run after
            // the Activity is gone.
            final Context context = (contextRef.get() == null ? SdkUtils.getAppContext() : contextRef.get().getApplicationContext());

            notifyStatus(35);
            final Context targetContext = context;

            SdkUtils.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("toDeeplink  start ad.bundle：  "+ad.pageUrl);
                    // The deep link is skipped only when pageUrl is set, bidPrice is 1 and the
                    // store opens; in every other case the body runs.
                    if (TextUtils.isEmpty(ad.pageUrl) || 1!= ad.bidPrice || !tryOpenAppStore(ad)) {
                        // A deep link is tried only when the pageUrl package is installed or
                        // pageUrl is empty; a non-installed package goes straight to the store or
                        // download.
                        if (DownloadManager.getInstance(contextRef).isAppInstalled(ad.pageUrl)
                                || TextUtils.isEmpty(ad.pageUrl)){
                            try {
                                // dspName is parsed as an intent: URI; clearing component and
                                // selector and adding BROWSABLE makes the link resolve through
                                // intent filters instead of a component named in the URI.
                                Intent intent = Intent.parseUri(ad.dspName,
                                        Intent.URI_INTENT_SCHEME);

                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // 是否有系统组件能够处理调整后的 Intent
                                ResolveInfo resolveInfo = targetContext.getPackageManager()
                                        .resolveActivity(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                // Checking resolveActivity first avoids starting an intent nothing
                                // can handle; a null result falls through to the store and
                                // download fallbacks.
                                if (resolveInfo != null) {

                                    intent.putExtra("isFromNubiaAd", true);
                                    intent.putExtra("adSlotId", ad.slotId);
                                    intent.putExtra("adSource", ad.cookie);
                                    intent.putExtra("adInApp", SdkUtils.getAppContext().getPackageName());
                                    intent.putExtra("adType", ad.adType);
                                    intent.putExtra("adContent", ad.deeplink);
                                    Logger.debug("adContent=" + ad.deeplink);

                                    Logger.debug("isFromNubiaAd=true adSlotId=" + ad.slotId + " adSource=" + ad.cookie + "  adInApp=" + SdkUtils.getAppContext().getPackageName()
                                            + " adType=" + ad.adType);
                                    targetContext.startActivity(intent);
                                    Logger.info("DeepLink 跳转成功   ：  " + ad.dspName);
                                    // On success the click is tracked first, then the type 6
                                    // tracking URLs, and the return skips the fallbacks.
                                    trackAdEvent(ad, 1);
                                    trackAdEvent(ad, 6); // 成功之后需要发送 deeplink 监测
                                    return;
                                } else {
                                    Logger.error("DeepLink NotFound  :  " + ad.dspName);
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            } catch (ActivityNotFoundException e) {
                                Logger.error("resolveInfo is null, DeepLink NotFound  :  " + ad.dspName);
                            } catch (Exception e) {
                                Logger.error("DeepLink NotFound  :  " + ad.dspName);
                            }
                        }

                        // Fallback after a failed or skipped deep link: the store when a package
                        // name is known, otherwise the download confirmation.
                        if (!TextUtils.isEmpty(ad.pageUrl)) {
                            if (tryOpenAppStore(ad)){
                                return;
                            }
                        }
                        downloadOrConfirm(ad, listener);
                    }
                }
            }, 50);

        } catch (Exception e) {
            Logger.error("DeepLink NotFound  :  " + ad.dspName);
        }
    }

    /**
     * Returns true only when the store package reports a version code of at least 65 and
     * startActivity returns without throwing; callers then stop their fallback chain.
     */
    private boolean tryOpenAppStore(final AdData ad) {
        boolean isNeostoreInstalled = false;
        long versionCode = DownloadManager.getInstance(contextRef).getVersionCode("cn.dradaria.neostore");
        if (versionCode < 65){
        } else {
            String uriContent = ad.pageUrl;
            Logger.debug("toDeeplink  start toAppStore start ad.dl_type:"+ ad.loadCount);
            if (ad.loadCount == 2){
                uriContent += "&startDownload=true";
            }else {
                uriContent += "&startDownload=false";
            }
            try {
                Logger.debug("toDeeplink  start toAppStore start uriContent:"+uriContent);
                Uri uri = Uri.parse("market://details?id=" + uriContent);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pinned to one store package, so no other market app handles the URI.
                intent.setPackage("cn.dradaria.neostore");
                intent.putExtra("isFromNubiaAd", true);
                intent.putExtra("adSlotId", ad.slotId);
                intent.putExtra("adSource", ad.cookie);
                intent.putExtra("adInApp", SdkUtils.getAppContext().getPackageName());
                intent.putExtra("adType", ad.adType);
                intent.putExtra("adContent", ad.deeplink);
                Logger.debug("isFromNubiaAd=true adSlotId="+ ad.slotId + " adSource="+ ad.cookie + "  adInApp=" + SdkUtils.getAppContext().getPackageName() +" adType=" + ad.adType);
                Logger.debug("adContent=" + ad.deeplink);
                if (contextRef.get() == null) {
                    SdkUtils.getAppContext().startActivity(intent);
                }else {
                    contextRef.get().getApplicationContext().startActivity(intent);
                }

                Logger.debug("toDeeplink  start toAppStore end ");
                // Set only after startActivity returned; any exception leaves it false so the
                // caller falls back.
                isNeostoreInstalled = true;
                // The click is tracked only when the store was opened.
                trackAdEvent(ad, 1);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return isNeostoreInstalled;
    }


    private void showWebPage(final AdData ad, String link, boolean canClose) {
        // Nothing is shown while contextRef is cleared, since AdDialog needs it.
        if (contextRef.get() == null || !("SSP_SDK".equalsIgnoreCase("SSP_SDK"))) {
            return;
        }
        // With retryLimit 2, a closable page reports click tracking once here. Setting closeable
        // also makes later trackAdEvent(ad, 1) calls return without reporting.
        if (ad.retryLimit == 2 && !ad.closeable && canClose) {
            Logger.debug("web 页加载完毕   页面加载完毕之后发送点击监播");
            ad.closeable = true;
            TrackManager.getInstance().reportHistory(ad.getTrackingUrls(1),ad.cookie);
        }
        AdDialog adDialog = new AdDialog(contextRef, ad);
        adDialog.setListener(statusListener);
        adDialog.setShareListener(eventListener);
        // The dialog gets both listeners, so page events reach statusListener and share events
        // reach eventListener.
        adDialog.show(link, false);
    }

    private void downloadOrConfirm(final AdData ad, final TaskListener listener) {
        // SPLASH ads never get the file-name dialog; other ads get it only when contextRef holds
        // an Activity. An exception while posting falls back to confirmDownload.
        if (ad.adType != ConstantPool.AdType.SPLASH.getType()) {
            try {
                if (contextRef.get() instanceof Activity) {
                    // Posted to the UI thread because the resolve reply may arrive off the main
                    // thread, and dialogs must be built there.
                    SdkUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFileNameDialog(ad, listener);
                        }
                    });
                } else {
                    confirmDownload(ad, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
                confirmDownload(ad, listener);
            }
        } else {
            confirmDownload(ad, listener);
        }
    }

    /**
     * Does nothing when contextRef is cleared, so the download is dropped and no status is sent.
     */
    private void showFileNameDialog(final AdData ad, final TaskListener listener) {
        if (contextRef.get() != null) {
            final FileNameDialog dialog = new FileNameDialog(contextRef.get());
            // Suggests a name from the download URL with ".apk" added when missing; an empty
            // suggestion stays empty.
            String fileName = SdkUtils.getApkFileName(ad.errorMsg);
            if (!TextUtils.isEmpty(fileName)) {
                if (!fileName.endsWith(".apk")) {
                    fileName += ".apk";
                }
            }
            dialog.setDefaultFileName(fileName);

            // Cancel dismisses the dialog and sends status 33; the back-key cancel listener below
            // sends the same code.
            dialog.setCancelAction("取消", new FileNameDialog.CancelListener() {
                @Override
                public void onCancel() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    notifyStatus(33);
                }
            });

            dialog.setConfirmAction("确定", new FileNameDialog.ConfirmListener() {
                @Override
                public void onConfirm(String fileName) {
                    // Empty, whitespace-only or invalid names keep the dialog open with a toast,
                    // so the user can correct them.
                    if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileName.trim())) {
                        if (contextRef.get() != null) {
                            Toast.makeText(contextRef.get(), "文件名不能为空", Toast.LENGTH_LONG).show();
                        }
                    } else if (!SdkUtils.isValidFileName(fileName)) {
                        if (contextRef.get() != null) {
                            Toast.makeText(contextRef.get(), "文件名不能含有非法字符", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The chosen name, always ending in ".apk", is stored in campaignId, which
                        // buildDownloadTask uses as the task name and extra.
                        if (!fileName.endsWith(".apk")) {
                            ad.campaignId = fileName + ".apk";
                        } else {
                            ad.campaignId = fileName;
                        }
                        confirmDownload(ad, listener);
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyStatus(33);
                }
            });
            if (!dialog.isShowing()) {
                dialog.show();
                // Window settings are applied after show(), once the dialog window exists.
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialogWindow.setAttributes(lp);
                    dialogWindow.setBackgroundDrawableResource(android.R.color.white);
                    // Clearing these flags lets the dialog take focus and the soft keyboard, which
                    // opens at once for the name field.
                    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        }
    }

    /**
     * Only an Activity context can show the confirm dialog; other contexts start the download at
     * once.
     */
    private void confirmDownload(AdData ad, TaskListener listener) {
        if (((contextRef.get() instanceof Activity))) {
            int netType = NetworkUtils.getNetworkType();
            // The prompt is skipped on network type 2 or when the "dwlconfirm" preference is
            // false; the preference defaults to true.
            if (netType != 2 && SdkUtils.getAdInfoPrefs().getBoolean("dwlconfirm", true)) {
                if (contextRef.get() != null) {
                    AlertDialog dialog = new AlertDialog.Builder(contextRef.get()).setTitle("提示").setMessage("是否在非wifi环境下载？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyStatus(33);
                                }
                            }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirm sends 34 and starts the download; negative button
                                    // and back-key cancel both send 33.
                                    notifyStatus(34);
                                    startDownload(ad, listener);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    notifyStatus(33);
                                }
                            }).create();
                    if (dialog != null) {
                        if (("SSP_SDK".equals("ASDK")) && !(contextRef.get() instanceof Activity)) {
                            Window window = dialog.getWindow();
                            if (window != null) {
                                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }
                        }
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        // Status 32 is sent once the prompt is displayed, before the user chooses.
                        notifyStatus(32);
                    }
                }
            } else {
                startDownload(ad, listener);
            }
        } else {
            startDownload(ad, listener);
        }
    }

    /**
     * Returns true whenever the package is installed, even if launchApp fails, so callers never
     * download an app that is already present. The click is tracked before the launch.
     */
    private boolean openInstalledApp(String packageName, AdData ad) {
        if (contextRef.get() != null && DownloadManager.getInstance(contextRef).isAppInstalled(packageName)) {
            trackAdEvent(ad, 1);
            if (DownloadManager.getInstance(contextRef).launchApp(packageName, -1)) {
                Logger.debug("打开 已安装 app--->" + packageName);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a DownloadItem from the ad: errorMsg is the URL and dspName the download path. Each
     * tracker list is stored as its Arrays.toString form, e.g. ["a", "b"] becomes "[a, b]".
     */
    private DownloadItem buildDownloadTask(AdData ad, TaskListener listener) {
        DownloadItem task = new DownloadItem();
        // A name from the file-name dialog takes priority; otherwise the name comes from the last
        // part of the download URL.
        if (!TextUtils.isEmpty(ad.campaignId)) {
            task.setName(ad.campaignId);
        } else {
            task.setName(UrlUtils.getFileName(ad.errorMsg));
        }
        task.setDownLoadUrl(ad.errorMsg);
        task.setDownloadPath(ad.dspName);
        task.setExtra(ad.campaignId);
        task.setDownloadedTracker(Arrays.toString(ad.getTrackingUrls(3).toArray()));
        task.setInstalledTracker(Arrays.toString(ad.getTrackingUrls(4).toArray()));
        task.setOpenTracker(Arrays.toString(ad.getTrackingUrls(5).toArray()));
        task.setDeepLinkTracker(Arrays.toString(ad.getTrackingUrls(2).toArray()));
        task.setAppIcon(Arrays.toString(ad.getTrackingUrls(6).toArray()));
        if (ad.cookie!= null && ad.cookie.equals("guangdiantong"))
            task.setAutoInstall(true);
        if (ad.cookie!= null && ad.cookie.equals("adhub"))
            task.setReserve(ad.cookie);
        // With retryLimit 4, click tracking is handed to the task; startDownload tracks the click
        // itself for retryLimit 3, and showWebPage does so for 2.
        if (ad.retryLimit == 4) {
            task.setClickTracker(Arrays.toString(ad.getTrackingUrls(1).toArray()));
        }
        // Maps task events to status codes 16 to 20. Start, pause and cancel are also forwarded to
        // the caller's listener; error and complete are not.
        task.setStateTracker(new TaskListener() {
            @Override
            public void onError(DownloadItem task, int type, String msg) {
                notifyStatus(18);
            }

            @Override
            public void onStart(DownloadItem task) {
                notifyStatus(16);
                if (listener != null) {
                    listener.onStart(task);
                }
            }

            @Override
            public void onPause(DownloadItem task) {
                notifyStatus(17);
                if (listener != null) {
                    listener.onPause(task);
                }
            }

            @Override
            public void onCancel(DownloadItem task) {
                notifyStatus(19);
                if (listener != null) {
                    listener.onCancel(task);
                }
            }

            @Override
            public void onComplete(DownloadItem task) {
                notifyStatus(20);
            }
        });
        return task;
    }

    /**
     * Single point for status codes, so a null statusListener never throws.
     */
    private void notifyStatus(int status) {
        if (statusListener != null) {
            statusListener.onPercent(status);
        }
    }

    private void startDownload(AdData ad, TaskListener listener) {
        // Tracks the click before the task is built when retryLimit is 3.
        if (ad.retryLimit == 3) {
            trackAdEvent(ad, 1);
        }
        DownloadItem task = buildDownloadTask(ad, listener);
        DownloadManager.getInstance(contextRef).startDownload(task);
    }

    @Override
    public synchronized void trackAdEvent(AdData adData, int action) {
        if (adData != null) {
            switch (action) {
                case 0:
                    if (!adData.displayed) {
                        adData.displayed = true;
                        Logger.debug("广告展示:"+ Logger.formatTime(System.currentTimeMillis()));
                    } else {
                        return;
                    }
                    break;
                case  1:
                    if (!adData.closeable) {
                        adData.closeable = true;
                        Logger.debug("广告点击:"+ Logger.formatTime(System.currentTimeMillis()));
                    } else {
                        return;
                    }
                    break;
            }
            TrackManager.getInstance().reportWithCallback(action, adSlot, adData.getTrackingUrls(action),adData.cookie);
        }
    }

    @Override
    public synchronized boolean isAdViewVisible(View view, float ratio) {
        if (!"main".equals(Thread.currentThread().getName())) {
            return true;
        }
        try {
            // 边界处理
            if (ratio < 0) {
                ratio = 0;
            } else if (ratio > 1) {
                ratio = 1;
            }
            // Full measured area, e.g. 100 x 200 = 20000; with an on-screen rect of 100 x 100 =
            // 10000 and ratio 0.6, 0.5 < 0.6 returns true below.
            float contentViewArea = view.getMeasuredHeight() * view.getMeasuredWidth();
            Rect viewRect = new Rect();
            boolean visible=view.getGlobalVisibleRect(viewRect);
            Logger.debug("currentViewRect:"+viewRect.toShortString());
            if (!visible) {
            	return true;
            }
            float currentViewArea = (viewRect.bottom - viewRect.top) * (viewRect.right - viewRect.left);
            // 当前广告视图不可见（或者比要求的可见比例还小
            if ((currentViewArea / contentViewArea) < ratio) {
            	return true;
            }
            View currentView = view;
            // Walks up the tree until a parent is not a ViewGroup, as at the window root, checking
            // covering siblings at every level.
            while (true) {
                if (currentView.getParent() instanceof ViewGroup) {
                    ViewGroup parent1 = (ViewGroup) currentView.getParent();
                    // 非显示状态，全部不可见
                    if (parent1.getVisibility() != View.VISIBLE) {
                        return true;
                    }

                    // Finds the current view's index; only siblings after it are checked, as they
                    // draw above it in the default drawing order.
                    int currentViewIndex = 0;
                    for (; currentViewIndex < parent1.getChildCount(); currentViewIndex++) {
                        if (parent1.getChildAt(currentViewIndex) == currentView) {
                            break;
                        }
                    }
                    // 从当前元素向上查找
                    for (int i = currentViewIndex + 1; i < parent1.getChildCount(); i++) {
                        // 有某个前置元素可见
                        Rect viewRect2 = new Rect();
                        // The ad view's own rect is used at every level, so overlap is always
                        // measured against the ad, not against the ancestor.
                        view.getGlobalVisibleRect(viewRect2);
                        View otherView = parent1.getChildAt(i);
                        Rect otherViewRect = new Rect();
                        otherView.getGlobalVisibleRect(otherViewRect);
                        Logger.debug("viewRect:"+viewRect2.toShortString());
                        Logger.debug("otherViewRect:"+otherViewRect.toShortString());
                        if (otherView.getVisibility() == View.VISIBLE) {
                            // Only visible siblings with a background or click handling count as
                            // covering.
                            if (Rect.intersects(viewRect2, otherViewRect) && (null != otherView.getBackground() || otherView.isClickable())) {
                                int left = Math.max(viewRect2.left, otherViewRect.left);
                                int top = Math.max(viewRect2.top, otherViewRect.top);
                                int right = Math.min(viewRect2.right, otherViewRect.right);
                                int bottom = Math.min(viewRect2.bottom, otherViewRect.bottom);
                                // intersectArea 求相交区域的面积
                                float intersectArea = 0;
                                // Intersection of two rects, e.g. [0,0,100,100] and
                                // [50,50,150,150] gives 50 x 50 = 2500; 2500 / 20000 = 0.125
                                // covers the ad only when ratio is below that.
                                if (left < right && top < bottom) {
                                    intersectArea = (bottom - top) * (right - left);
                                }
                                if ((intersectArea / contentViewArea) > ratio) {
                                    return true;
                                }
                            }
                        }

                    }
                    // Moves up one level so siblings of each ancestor are checked as well.
                    currentView = parent1;
                }
                else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void loadImage(View renderView, String url) {
        // Delegates to ImageLoader2 with no callback, so load results are not reported here.
        ImageLoader2.load(renderView, url, null);
    }

    @Override
    public FrameRenderer createRenderer(Context context, int screenWidth, int screenHeight) {
        // Each call returns a new AdContentView sized to the given screen.
        return new AdContentView(context, screenWidth, screenHeight);
    }
}
