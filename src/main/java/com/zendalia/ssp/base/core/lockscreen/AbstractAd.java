/*
 * Drives one ad slot from request to display. The constructor builds the request parameters and
 * gets a loader from DexManager. requestAd hands those parameters to the loader with this object
 * as the ActionCallback, and the loader calls back onAdReach, onAdError and markTime. onAdReach
 * renders into a lazily created AdView, posts showView to the main thread and starts a polling
 * check that reports errors when the view is not shown at least half visible in time. Failures
 * close the view and fall back to getDefaultImg through showAd. AdState flags are shared between
 * worker callbacks, main-thread runnables and the inner view.
 */
package com.zendalia.ssp.base.core.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.zendalia.ssp.base.AppConstants;
import com.zendalia.ssp.base.core.ad.request.AdRequest;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.ad.request2.ErrorInfo;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.render.FrameListener;
import com.zendalia.ssp.base.core.frame.render.FrameRenderer;
import com.zendalia.ssp.base.core.frame.callback.ActionCallback;
import com.zendalia.ssp.base.core.frame.callback.DrawCallback;
import com.zendalia.ssp.base.core.frame.callback.ProgressCallback;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.module.DexManager;
import com.zendalia.ssp.base.utils.DrawableUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Instrumented
public abstract class AbstractAd implements ActionCallback {
    /**
     * -1 means no overlay image; showView adds the ImageView only when this differs from -1 and
     * the ad's loadState is nonzero.
     */
    protected int imageResId = -1;
    protected AdData adData;
    /**
     * Held weakly so the ad does not keep an Activity alive; get() may return null once the
     * context has been collected.
     */
    protected WeakReference<Context> contextRef;
    protected AdState adState;
    protected AdRecord statHelper;
    protected AdRequestParams requestParams;
    protected long requestTime = 0;
    protected long renderTime = 0;
    protected FrameListener adLoader;
    /**
     * Stays empty until the loader calls setErrImpUrl; reportTimeout and the -5 path of onAdError
     * post to this URL.
     */
    public String errImpUrl = "";
    private AdView adView;
    protected boolean isFullScreen = false;
    /**
     * When true, onAdReach reports to the landing page and drops the ad without rendering, closing
     * or falling back.
     */
    protected boolean timedOut = false;

    protected boolean isClosed = false;

    /**
     * Eight slots filled by markTime; buildTimeJson sends slots 0 to 3 as the request connect and
     * read timestamps.
     */
    long[] timestamps = {0, 0, 0, 0, 0, 0, 0, 0};

    protected AbstractAd(Context ctx, String appKey, String adslotId, String slotId, ConstantPool.AdType adType,
            String keyword) {

        // A null context falls back to the application context, so the reference starts non-null
        // either way.
        if (ctx != null) {
            contextRef = new WeakReference<>(ctx);
        } else {
            contextRef = new WeakReference<>(SdkUtils.getAppContext());

        }
        adState = new AdState();
        statHelper = new AdRecord();
        requestParams = new AdRequestParams(appKey, slotId, adslotId, adType, keyword);
        // The loader is used for the request, for creating the renderer, for visibility checks and
        // for click and event tracking.
        adLoader = DexManager.getInstance(contextRef.get()).loadCore(contextRef);
    }

    public void setImageResId(int id) {
        this.imageResId = id;
    }

    /**
     * Creates the view once and returns that same instance afterwards; the lock makes concurrent
     * first calls share one view. The cast is unchecked, so asking for the wrong subclass fails
     * with ClassCastException at the caller.
     */
    public synchronized <T extends AdView> T getAdView() {
        if (adView == null) {
            adView = createAdView(contextRef.get());
        }
        return (T) adView;
    }

    /**
     * Goes through getAdView, so it creates the view if none exists yet before detaching it from
     * its parent.
     */
    protected void recycleView() {
        SdkUtils.removeViewFromParent(getAdView());
    }

    protected abstract AdView createAdView(Context context);

    protected abstract void onBeforeShow();

    protected abstract void onAdShown();

    protected abstract void onAdRendered();

    protected abstract void onAdClosed(int closeType);

    protected abstract void onViewClosing(int closeType);

    protected abstract String getDefaultImg();

    /**
     * Locks on the class, so requests from all instances run one at a time. sizeArray is kept for
     * later: a two-element array is read as width at index 0 and height at index 1.
     */
    protected void requestAd(int[] sizeArray) {
        synchronized (AbstractAd.class) {
            requestParams.sizeArray = sizeArray;
            requestTime = System.currentTimeMillis();
            adLoader.onStartRequestAd(requestParams, statHelper, this);

        }
    }

    @Override
    public void markTime(int type) {
        // Types outside the array are ignored, for example type 8; a negative type would throw.
        if (timestamps.length > type) {
            Logger.debug("type " + type);
            long tmp = System.currentTimeMillis();
            timestamps[type] = tmp;
        }
    }

    @Override
    public void setErrImpUrl(String errImpUrl) {
        this.errImpUrl = errImpUrl;
        Logger.warn(",reportErrUrl mErrImpUrl:" + this.errImpUrl);
    }

    @Override
    public void logRequestStart() {

        String time = Logger.formatTime(System.currentTimeMillis());
        Logger.debug("onStartRequestAd " + time);
    }

    @Override
    public void onAdError(String errMsg, int cacheType) {
        Logger.warn(errMsg + ",error code:" + cacheType);

        // The view is closed with type 4 before the code is checked: -2 reports a request timeout,
        // -5 reports an exposure below 50 percent.
        closeView(4);
        if (cacheType == -2)// 超时的情况


        {
            reportTimeout();
        }
        if (cacheType == -5)// 示出比例的情况

        {
            TrackManager.getInstance().
                    reportImpError(errImpUrl, 2,
                            "展示未超过50%", "");
        }

        // Fallback: when the subclass supplies an image, a fresh AdData is built with that image
        // as templateId, displayMode 5 and requestType 3 and is shown through showAd.
        String adUrl = getDefaultImg();
        Logger.info("defaultImg:" + adUrl);
        if (TextUtils.isEmpty(adUrl)) {
            Logger.warn("no default img");
            return;
        }

        AdData defAdData = new AdData();
        defAdData.templateId = adUrl;
        defAdData.displayMode = 5;
        defAdData.requestType = 3;
        defAdData.dspName ="http://ui.vendor.example/app/detail/5";

        showAd(defAdData);
    }

    // 展示广告位
    private void showAd(AdData ad) {

        // Same steps as onAdReach, but with no timedOut check, no render-duration limit and no
        // visibility polling.
        this.adData = ad;
        this.adData.isExposed = isFullScreen;
        if (requestParams.sizeArray != null && requestParams.sizeArray.length == 2) {
            this.adData.reqHeight = requestParams.sizeArray[1];
            this.adData.reqWidth = requestParams.sizeArray[0];
        }
        long startTime = System.currentTimeMillis();
        // Renders synchronously on the calling thread; the stored flag later makes showView refuse
        // an ad that failed to render.
        adState.isReady = getAdView().renderContent(adData);
        if (!adState.isReady) {
            String errMsg = "广告打底渲染失败，createType:" + adData.displayMode + "\n ImgUrl : " + adData.templateId;
        } else {
            // With isEnabled false the ad is only reported as rendered and is never displayed.
            if (!adState.isEnabled) {
                onAdRendered();
            } else {
                SdkUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // showView's return value then overwrites isShow.
                        adState.isShow = true;
                        adState.isDismissed = false;
                        adState.isShow = getAdView().showView();
                        Logger.info("onAdReach    isShow : " + adState.isShow);
                    }
                });
            }
        }

    }

    @Override
    public void onAdListLoaded(List<AdData> adList) {
    }

    // 获取请求的广告内容
    @Override
    public void onAdReach(AdData ad) {
        // Callback from the loader with the chosen ad. It checks the timeout, starts visibility
        // polling, renders, and then either falls back to a parent ad, reports an error or posts
        // showView to the main thread.
        Logger.debug("onAdReach " + Logger.formatTime(System.currentTimeMillis()));
        this.adData = ad;

        renderTime = System.currentTimeMillis();

        // onBeforeShow runs even when the ad is about to be dropped for timing out.
        onBeforeShow();
        // Code 8 with the timestamp JSON goes to the ad's landing page, and nothing else happens
        // for this ad.
        if (timedOut) {
            TrackManager.getInstance().
                    reportImpError(adData.landingPage, 8,
                            "请求广告超时(autotime)", buildTimeJson());
            return;
        }

        this.adData.isExposed = isFullScreen;
        if (requestParams.sizeArray != null && requestParams.sizeArray.length == 2) {
            this.adData.reqHeight = requestParams.sizeArray[1];
            this.adData.reqWidth = requestParams.sizeArray[0];
        }
        long startTime = System.currentTimeMillis();
        // 检查view可见性
        checkViewVisible();
        adState.isReady = getAdView().renderContent(adData);
        if (!adState.isReady) {
            String errMsg = "广告渲染失败，createType:" + adData.displayMode + "\n ImgUrl : " + adData.templateId + ", mAd.creative_type"
                    + adData.displayMode;
            Logger.info("onAdReach    errorMsg : " + errMsg);

            // A splash ad with displayMode 6 and a parentAd retries by recursing with the parent;
            // every other ad goes to onAdError with -4, which closes the view and tries the
            // default image.
            if (adData.adType == ConstantPool.AdType.SPLASH.getType() && adData.displayMode == 6 && adData.parentAd != null) {
                onAdReach(adData.parentAd);
            } else {
                onAdError(errMsg, -4);
            }

        } else {
            if (!adState.isEnabled) {
                onAdRendered();
            } else {
                if (timedOut) {
                    TrackManager.getInstance().
                            reportImpError(adData.landingPage, 9,
                                    "渲染广告超时(autotime)", buildTimeJson());
                    return;
                }

                // This local shadows the field and measures only renderContent. For example, with
                // refreshIntervalMs 3000, a render taking 3200 ms takes the -3 error path or the
                // parent-ad retry.
                long renderTime = System.currentTimeMillis() - startTime;
                if (renderTime >= this.adData.refreshIntervalMs) {
                    String errMsg = "广告渲染超时   超时时间 ：" + this.adData.refreshIntervalMs + "\n ImgUrl : " + adData.templateId + ", mAd.creative_type"
                            + adData.displayMode;
                    Logger.info("onAdReach    errorMsg : " + errMsg);

                    if (adData.adType == ConstantPool.AdType.SPLASH.getType() && adData.displayMode == 6 && adData.parentAd != null) {
                        onAdReach(adData.parentAd);
                    } else {
                        onAdError(errMsg, -3);
                    }
                } else {
                    // The flags are set before posting, so a polling pass that runs first treats
                    // the ad as showing.
                    adState.isShow = true;
                    adState.isDismissed = false;
                    SdkUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {

                            // An exception from showView is reported with code 1 and its formatted
                            // stack trace instead of reaching the main-thread loop.
                            try {
                                adState.isShow = getAdView().showView();
                                Logger.info("onAdReach    isShow : " + adState.isShow);

                            } catch (Exception e) {
                                String exception = CrashHandler.getInstance().formatStackTrace(e);
                                TrackManager.getInstance().
                                        reportImpError(adData.landingPage, 1,
                                                "展示广告失败", exception);
                            }

                        }
                    });
                }
            }

        }
    }

    /**
     * Uses PowerManager.isScreenOn; it dereferences the weak context directly.
     */
    public boolean isScreenOn3() {
        PowerManager pm = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Polls on the main thread until the ad is judged shown, occluded or never attached. For
     * example, if isShow stays false: pass 1 raises checkCount to 1, pass 2 to 2, pass 3 to 3, and
     * pass 4 sees a count above 2 and fails with -5.
     */
    protected void checkViewVisible() {
        if (null == adView) {
            return;
        }
        if (!isScreenOn3()) {
            return;
        }
        final long curtime = System.currentTimeMillis();

        SdkUtils.postToMainThread(new Runnable() {
            // The count lives in the anonymous runnable, and reposting this same instance keeps it
            // across passes.
            int checkCount = 0;

            @Override
            public void run() {
                Logger.debug("checkView checktime: " + checkCount + ",mAdInfo.isShow:" + adState.isShow);
                if (checkCount > 2 && !adState.isShow) {
                    Logger.info("checkView 广告展现失败");
                    String errorMsg = "广告展现失败 mAdInfo.isShow = " + adState.isShow;
                    onAdError(errorMsg, -5);
                    return;
                }
                checkCount++;
               // Showing but less than half visible: the view is redrawn and event 0 is tracked,
               // and no further pass is posted from this branch.
               if (adState.isShow && !isViewVisible(adView, 0.5f)) {
                    adView.refreshView();
                    adLoader.trackAdEvent(adData,0);
                } else if (adData.adType == ConstantPool.AdType.SPLASH.getType() && (System.currentTimeMillis() - curtime >= 1000)
                        && adData.displayMode == 6 && adData.parentAd != null) {
                    onAdReach(adData.parentAd);
                } else if ((System.currentTimeMillis() - curtime) < adData.refreshIntervalMs) {
                    SdkUtils.postToMainThreadDelayed(this, 500);// 每半秒检测一次
                } else if (adState.isAttached) {

                    // The interval has elapsed while the view is attached: the ad counts as not
                    // shown and code 2 is reported.
                    adState.isShow = false;
                    Logger.info("广告被遮挡");
                    String errorMsg = buildTimeJson();
                    TrackManager.getInstance().
                            reportImpError(adData.landingPage, 2,
                                    "展示未超过50%", errorMsg);
                } else {
                    // The interval has elapsed without the view ever being attached to a parent.
                    adState.isShow = false;
                    Logger.info("3秒内没有被加载到父布局中");
                    reportDownloadTimeout();
                    onAdError("3秒内没有被加载到父布局中", -5);
                }
            }
        });
    }

    // 请求超时的
    private void reportTimeout() {
        if (!TextUtils.isEmpty(errImpUrl)) {
            final String errorMsg = buildTimeJson();
            TrackManager.getInstance().
                    reportImpError(errImpUrl, 4,
                            "请求广告超时", errorMsg);
        }

    }

    // 下载超时代码
    private void reportDownloadTimeout() {
        // A landing page and a view are needed because the report target and the download
        // timestamps come from them.
        if (adData == null || TextUtils.isEmpty(adData.landingPage) || adView == null) {
            return;
        }
        long[] errTimes = adView.getErrImpTime();
        // Index 5 is the download connect-end stamp and index 7 the write-end stamp. A zero means
        // that stage never finished, so connection timeouts are reported before stream timeouts,
        // and anything else counts as a display timeout with code 1.
        if (errTimes[5] == 0) {
            TrackManager.getInstance().
                    reportImpError(adData.landingPage, 3,
                            "下载资源超时,连接超时", buildTimeJson());

        } else if (errTimes[7] == 0) {
            TrackManager.getInstance().
                    reportImpError(adData.landingPage, 3,
                            "下载资源超时,连接读写流超时", buildTimeJson());

        } else {
            TrackManager.getInstance().
                    reportImpError(adData.landingPage, 1,
                            "展示超时", buildTimeJson());

        }
    }

    // 将请求和下载的时间参数取出，拼装成json

    private String buildTimeJson() {
        // A JSONException is caught, so any keys put before the failure are still returned.
        JSONObject timeObj = new JSONObject();
        try {
            timeObj.put("TYPE_REQ_CONNET_START", timestamps[0]);
            timeObj.put("TYPE_REQ_CONNET_END", timestamps[1]);
            timeObj.put("TYPE_REQ_READ_RESULT_START", timestamps[2]);
            timeObj.put("TYPE_REQ_READ_RESULT_END", timestamps[3]);
            if (adData != null) {
                timeObj.put("TIME_OUT_TIME", adData.refreshIntervalMs);
            }
            // 下载超时
            if (adView != null) {
                long[] errTimes = adView.getErrImpTime();


                timeObj.put("TYPE_DOWN_CONNET_START", errTimes[4]);
                timeObj.put("TYPE_DOWN_CONNET_END", errTimes[5]);
                timeObj.put("TYPE_DOWN_WRITE_START", errTimes[6]);
                timeObj.put("TYPE_DOWN_WRITE_END", errTimes[7]);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Serialized through the instrumentation wrapper rather than calling timeObj.toString
        // directly.
        return JSONObjectInstrumentation.toString(timeObj);
    }

    protected boolean isViewVisible(View view, float visibleRatio) {
        return adLoader.isAdViewVisible(view, visibleRatio);
    }

    // 关闭广告

    protected void closeView(final int closeType) {
        // Posted to the main thread. The isDismissed guard means repeated closes, such as the
        // close button followed by detach with type 3, run the hooks once until a new showing
        // clears the flag. onViewClosing always runs before onAdClosed.
        SdkUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (!adState.isDismissed) {
                    Logger.debug("closeView  closeType : " + closeType);
                    onViewClosing(closeType);
                    onAdClosed(closeType);
                    adState.isDismissed = true;
                }
            }
        });
    }

    public void setSlotId(String slotId) {
        requestParams.userAgent = slotId;
    }

    public void setExtras(Map<String, Object> extra) {
        requestParams.extras = extra;
    }

    @Instrumented
    public abstract class AdView extends FrameLayout implements View.OnClickListener {
        private RectF closeRect;
        protected int[] screenSize = SdkUtils.getScreenSize(true);
        public FrameRenderer contentView;
        /**
         * showView skips onAdShown when displayMode is 6. This listener, given to the renderer in
         * renderContent, reports the showing once the MediaPlayer is prepared.
         */
        public MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.debug("onPrepared");
                onAdShown();

            }
        };

        @SuppressLint("ClickableViewAccessibility")
        protected AdView(Context context) {
            super(context);

            // Passing null still installs the internal handlers, because both overrides ignore
            // their argument.
            setOnTouchListener(null);
            setOnClickListener(null);

            // getViewSize runs here, before subclass field initializers, so an override sees only
            // values available without them.
            int[] viewSize = getViewSize();
            contentView = adLoader.createRenderer(context, viewSize[0], viewSize[1]);
            // The renderer's draw callback is routed to the subclass's onDrawContent.
            contentView.setOnDrawListener(new DrawCallback() {
                @Override
                public void onDraw(Canvas canvas) {
                    onDrawContent(canvas);
                }
            });
            addView(contentView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * The returned rectangle becomes the close hit area for the touch handler; it is cleared
         * when closing is disabled, so touches cannot hit a stale button. An empty desc draws "×".
         */
        protected void drawCloseButton(Canvas canvas, int iconRes, String desc, int descColor, long iconBkg) {
            if (adData != null) {
                if (!adState.canClose) {
                    closeRect = null;
                } else {
                    closeRect = contentView.drawText(canvas, TextUtils.isEmpty(desc) ? "×" : desc, iconRes, descColor, dp(2), Gravity.RIGHT | Gravity.TOP, (int) iconBkg);
                }
            }
        }

        protected void drawCloseText(Canvas canvas, int iconRes, String desc, int descColor) {
            if (adData != null) {
                if (!adState.canClose) {
                    closeRect = null;
                } else {
                    closeRect = contentView.drawText(canvas, TextUtils.isEmpty(desc) ? "×" : desc, iconRes, descColor, dp(14), Gravity.RIGHT | Gravity.TOP, true);
                }
            }
        }

        protected void drawAdLabel(Canvas canvas, int descColor, int stringStyle) {
            // sequence 1 draws no label, 2 draws "广告" and 3 draws "推广"; any other value leaves
            // adDesc empty, so nothing is drawn.
            if (adData != null && adData.sequence != 1) {
                String adDesc = "";
                if (adData.sequence == 2) {
                    adDesc = "广告";
                } else if (adData.sequence == 3) {
                    adDesc = "推广";
                }
                if (!TextUtils.isEmpty(adDesc)) {
                    this.contentView.drawText(canvas, adDesc, descColor, stringStyle, SdkUtils.dpToPx(0), (Gravity.LEFT | Gravity.TOP), false, true);
                }
            }
        }

        protected void drawContent(Canvas canvas, float scale) {
            this.contentView.drawFrame(canvas, scale);
        }

        protected abstract void onDrawContent(Canvas canvas);

        public abstract int[] getViewSize();

        /**
         * 下载资源各阶段的时间戳
         */
        public long[] getErrImpTime() {
            // buildTimeJson and reportDownloadTimeout read indices 4 to 7 of this array.
            return this.contentView.getErrImpTiem();
        }

        public boolean isAttached() {
            return AbstractAd.this.adState.isAttached;
        }


        @Override
        public final void setOnClickListener(View.OnClickListener l) {
            // The given listener is ignored, and this view is always its own click handler.
            super.setOnClickListener(this);
        }

        /**
         * Exact specs are kept, with padding added. Other specs are replaced by getViewSize plus
         * padding as EXACTLY. For example, an AT_MOST width with viewSize[0] 720 and 10 px padding
         * each side becomes exactly 740. With a null viewSize and a non-exact spec, the size stays
         * 0 and the spec is passed on unchanged.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int[] viewSize = getViewSize();

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int realWidth = 0;
            if (widthMode == MeasureSpec.EXACTLY) {
                realWidth = widthSize + getPaddingLeft() + getPaddingRight();
            } else if (viewSize != null) {
                realWidth = viewSize[0] + getPaddingLeft() + getPaddingRight();
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY);
            }

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int realHeight = 0;
            if (heightMode == MeasureSpec.EXACTLY) {
                realHeight = heightSize + getPaddingTop() + getPaddingBottom();
            } else if (viewSize != null) {
                realHeight = viewSize[1] + getPaddingTop() + getPaddingBottom();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
            }

            setMeasuredDimension(realWidth, realHeight);

            // FrameLayout.onMeasure measures the children with the possibly rewritten specs and
            // sets the measured size itself.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public final void setOnTouchListener(OnTouchListener l) {
            // Records the down and up points on adData. A close counts only when both points fall
            // inside closeRect; that event is consumed, and every other event returns false so the
            // click listener still runs.
            super.setOnTouchListener(new OnTouchListener() {
                @Override

                public boolean onTouch(View v, MotionEvent event) {
                    if (adData != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                adData.downX = (int) event.getX();
                                adData.downY = (int) event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                adData.upX = (int) event.getX();
                                adData.upY = (int) event.getY();

                                if (closeRect != null && closeRect.contains(adData.downX, adData.downY) && closeRect.contains(adData.upX, adData.upY)) {
                                    Logger.debug("点击了关闭按钮,canClose:" + adState.canClose);
                                    if (adState.canClose) {
                                        closeView(2);
                                        // Sends an ErrorInfo with code 2 for this ad's extTag and
                                        // slot through AdRequest; the progress callbacks do
                                        // nothing.
                                        ErrorInfo info = new ErrorInfo(adData.extTag, adData.slotId, 2, "");
                                        new AdRequest(info, new AdRecord(), new ProgressCallback() {
                                            @Override
                                            public void onProgress(String url, int percentage) {
                                            }

                                            @Override
                                            public void onFinish() {
                                            }
                                        }).execute();
                                    }
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * The prepare listener is set before loadAd so a quick prepare is not missed. Any
         * exception becomes a false result, which the callers treat as a render failure.
         */
        boolean renderContent(AdData ad) {
            boolean success;
            try {
                contentView.setPrepareListen(onPreparedListener);
                success = contentView.loadAd(ad);
                //根据渲染成功的返回值来判定成功
            } catch (Exception ex) {

                Logger.warn(" 渲染广告失败  Exception 如下：");
                ex.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onAttachedToWindow() {
            // The polling check reads this flag to tell an occluded ad apart from one that was
            // never added to a parent.
            adState.isAttached = true;
            Logger.debug(getClass().getSimpleName() + "onAttachedToWindow");
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Logger.debug("AbstractAd.this.hashCode    :    " + String.valueOf(AbstractAd.this.hashCode()));
            adState.isAttached = false;
            // Removal from the window closes the ad with type 3, which the dismissed guard turns
            // into a no-op after an earlier close.
            closeView(3);

        }

        public boolean showView() {
            boolean success = false;
            // Refuses to show and returns false when the ad was dismissed, failed to render or the
            // renderer is not ready.
            if (adState.isDismissed || !adState.isReady || !contentView.isReady()) {
                Logger.info("showAdView mAdInfo.isDismiss:    " + adState.isDismissed + ",mAdInfo.isReady:" + adState.isReady + ",innerView.showView():" + contentView.isReady());

            } else {
                try {
                    startAnimation(DrawableUtils.createFadeInAnimation());
                    Logger.debug(getClass().getSimpleName() + "VISIBLE");

                    // addView appends, so the overlay image sits on top of the renderer's view and
                    // fills it.
                    if (adData.loadState != 0 && imageResId != -1) {
                        ImageView splashView = new ImageView(contextRef.get());
                        splashView.setImageResource(imageResId);
                        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(splashView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                    if (adData.displayMode != 6) {
                        onAdShown();
                    }
                    setBackgroundColor(Color.TRANSPARENT);
                    success = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        // 重新绘制

        private void refreshView() {
            // Redraws only while closing is allowed.
            if (adState.canClose) {
                contentView.getView().postInvalidate();
            }

        }

        // 点击事件

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, AbstractAd.class);
            // Rapid repeat clicks are dropped before any handling.
            if (SdkUtils.isDoubleClick()) {
                return;
            }
            // When the AppConstants flag is on, a click closes the ad with type 5 instead of being
            // treated as an ad click.
            if (AppConstants.enabled) {
                closeView(5);
            } else {
                if (adData != null) {

                    // If the ad is not at least half visible, event 0 is tracked before the click
                    // is handled.
                    if (!isViewVisible(adView, 0.5f)) {
                        adLoader.trackAdEvent(adData, 0);
                    }
                    onContentShown(adData.requestType);
                    adLoader.onAdClick(adData);

                }
            }
        }

        protected abstract void onContentShown(int clickType);

        protected void invalidateContent() {
            if (contentView != null) {
                contentView.getView().invalidate();
            }
        }

        /**
         * Scales by screen width over 640 units. For example, 14 on a 1080-wide screen gives 1080
         * / 640 × 14 = 23.6, truncated to 23.
         */
        protected int dp(int px) {
            return (int) (screenSize[0] / 640.0 * px);
        }

        public void setCloseBtnVisible(final boolean visible) {
            // This flag decides whether drawCloseButton and drawCloseText set a hit area and
            // whether refreshView redraws.
            adState.canClose = visible;
        }
    }
}
