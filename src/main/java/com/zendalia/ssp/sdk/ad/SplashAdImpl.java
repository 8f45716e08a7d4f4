package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.callback.PercentCallback;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.lang.ref.WeakReference;

public class SplashAdImpl extends AbstractAd implements PercentCallback {

    public final class SkipView extends AbstractAdView {

        public SkipView(Context context) {
            super(context);
            screenSize = SdkUtils.getScreenSize(false);
        }

        @Override
        protected void onDrawContent(Canvas canvas) {
            drawAdLabel(canvas, SdkUtils.dpToPx(10f), SdkUtils.dpToPx(12f));
            // Progress is remaining time as a percentage of the show duration, so 1500 ms left of
            // 3000 gives 50; showDuration is never zero because it only takes 3000, a value above
            // 3000 or a nonzero video time.
            drawCloseButton(canvas, SdkUtils.dpToPx(12f), "跳过", SdkUtils.dpToPx(15f), remainingTime * 100 / showDuration);
            drawContent(canvas, 1.5f);
        }

        @Override
        public int[] getViewSize() {
            return new int[]{screenSize[0], screenSize[1]};
        }
    }

    private class CloseTask implements Runnable {

        /**
         * Zero marks an automatic end; the code is handed to closeView unchanged.
         */
        private int code;//0 自动结束

        /**
         * Returns the shared instance rather than a copy, so every pending post of closeTask runs
         * with the most recently set code.
         */
        private Runnable withCode(int code) {
            this.code = code;
            return this;
        }

        @Override
        public void run() {
            Logger.info("CloseTask isAutoStop:" + autoStop);
            // autoStop is set once the request succeeds, which makes this one run a no-op; the
            // flag is cleared afterwards so that a later run does close the view.
            if (!(autoStop)) {
                hasError = true;
                timedOut2 = true;
                timedOut = true;
                SplashAdImpl.super.closeView(code);
                SdkUtils.removeMainThreadCallbacks(countdownTask);
            }
            autoStop = false;
        }

    }

    /**
     * Ticks every 10 ms on the main thread, takes the real time since the previous tick off
     * remainingTime and redraws the skip view until less than 10 ms remain.
     */
    private class CountdownTask implements Runnable {

        @Override
        public void run() {
            if (!adState.isDismissed) {
                long elapsed = 0;
                long now = System.currentTimeMillis();
                // The first tick only records the time, so the 800 ms delay before the first tick
                // is not taken off the countdown.
                if (0 == lastTick) {
                    lastTick = now;
                } else {
                    elapsed = now - lastTick;
                    lastTick = now;
                }

                remainingTime -= elapsed;
                if (remainingTime < 10) {
                    // Cleared so that closeTask really closes the view instead of being skipped as
                    // after a successful request.
                    autoStop = false;
                    closeTask.withCode(0).run();
                } else {
                    getAdView().contentView.getView().invalidate();
                    SdkUtils.postToMainThreadDelayed(this, 10);
                }
            }
        }
    }

    /**
     * Closes with code 8 when the ad has not been shown by the time given to setTimeout.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            Logger.debug("ShowTimeOutTast isTimeoutEnd:" + timeoutEnd);
            // the ad was shown in time, nothing to close
            if (!timeoutEnd) {
                hasError = true;
                timedOut2 = true;
                timedOut = true;
                SplashAdImpl.super.closeView(8);
                SdkUtils.removeMainThreadCallbacks(countdownTask);
            }
            // Reset so that a second run of this task is not skipped.
            timeoutEnd = false;
        }
    }

    protected AbstractAdView createSkipView(Context context) {
        return new SkipView(context);
    }

    @Override
    protected AdView createAdView(Context context) {
        return createSkipView(context);
    }

    public SplashAdImpl(Activity activity, Class target, String adSpaceid) {
        super(activity, adSpaceid, ConstantPool.AdType.SPLASH, "");
        if (target != null) {
            targetIntent = new Intent(activity, target);
        }
        adLoader.setStatusListener(this);
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Context>(activity);
    }

    public void setCacheShowTime(boolean cache){
        isClosed = cache;
    }

    public void setTargetIntent(Intent targetIntent) {
        this.targetIntent = targetIntent;
    }

    private WeakReference<Context> activityRef;
    private boolean autoCloseEnabled = true;
    private boolean useCountdown = true;
    private long showDuration = 3000;
    private long remainingTime = showDuration;

    public void setAutoCloseEnabled(boolean enabled){
        autoCloseEnabled = enabled;
    }

    private boolean closed;
    private long closeDelay = 3000;

    private boolean clicked = false;
    private final String showTimeKey = "showtime";

    public void setCloseDelay(long delayMillis) {
        // Delays below 300 ms are raised to 300.
        closeDelay = Math.max(delayMillis, 300);
    }

    public void setShowDuration(long duration) {
        // Only values strictly between 3000 and 100000 are used; anything else, 3000 included,
        // keeps the current duration.
        if(duration>3000&&duration<100000){
            showDuration = duration;
            remainingTime = showDuration;
        }
    }

    public void setUseCountdown(boolean enabled){
        useCountdown = enabled;
    }

    private CloseTask closeTask = new CloseTask();
    private CountdownTask countdownTask = new CountdownTask();
    private TimeoutTask timeoutTask = new TimeoutTask();
    private long lastTick = 0;
    private boolean autoStop = false;
    private boolean timeoutEnd = false;

    private boolean timedOut2 = false;
    private Intent targetIntent;

    /**
     * Starts the close timer.
     */
    @Override
    public void logRequestStart() {
        // Posts closeTask so the splash closes after closeDelay if no ad is ready by then;
        // onBeforeShow and onAdError remove it.
        clicked = false;
        startTime = System.currentTimeMillis();
        Logger.info("onStart:");
        Logger.debug("onStart: VER_CODE=1");
        SdkUtils.postToMainThreadDelayed(closeTask, closeDelay);
    }

    private long startTime;
    private boolean hasError = false;

    @Override
    public void onAdError(String errorMessage, int code) {
        Logger.debug("onAdError errorMsg:" + errorMessage);
        hasError = true;
        SdkUtils.removeMainThreadCallbacks(closeTask);
        super.onAdError(errorMessage, code);
    }

    public String getAdTitle() {
        return adData != null ? adData.material.title : "";
    }

    /**
     * Called when the ad view is shown; starts the countdown or the close timer.
     */
    @Override
    protected void onAdShown() {
        try {
            // Marks the ad as shown so that a pending timeoutTask does not close it.
            timeoutEnd = true;
            if (isClosed){
                SharedPreferences adInfo = SdkUtils.getAdInfoPrefs();
                SharedPreferences.Editor editor = adInfo.edit();
                try{
                    Logger.debug("onAdViewShow cache time");
                    editor.putLong(showTimeKey,System.currentTimeMillis());
                    editor.apply();
                }catch (Exception e){
                    Logger.error("无自更新开关字段返回");
                }
            }
            clicked = false;
            if (!closed) {
                Logger.info("onAdViewShow:");
                // video type
                if (6 == adData.displayMode&&adData.expireTime != 0) {
                    showDuration = adData.expireTime;
                    remainingTime = showDuration;
                    closeDelay = adData.expireTime;
                    Logger.debug("customVideoView mAd.videoTime:"+adData.expireTime);
                }
                SkipView v = (SkipView) getAdView();
                // The skip view is attached full screen to the activity content only when it has
                // no parent yet, so a second show does not add it twice.
                if ((null == v.getParent()) && contextRef.get() instanceof Activity) {
                    ViewGroup content = (ViewGroup) ((Activity) contextRef.get()).findViewById(android.R.id.content);
                    content.addView(v, -1, -1);
                }
                // The pending request-start close is dropped and replaced by the countdown or by a
                // close after showDuration.
                SdkUtils.removeMainThreadCallbacks(closeTask);
                if (useCountdown) {
                    SdkUtils.postToMainThreadDelayed(countdownTask, 800);
                } else {
                    autoStop = false;
                    SdkUtils.postToMainThreadDelayed(closeTask.withCode(0), showDuration);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAdShown();
    }

    private void hideSkipViewDelayed() {
        final SkipView view = (SkipView) getAdView();
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, 150);
        }
    }

    public void setTimeout(long time) {
        Logger.debug("setShowAdTimeOut time:" + time);
        SdkUtils.postToMainThreadDelayed(timeoutTask, time);
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 最近一次广告请求的 id (sp_request_id).
     */
    public String getRequestId() {
        return SdkUtils.getAdInfoPrefs().getString("sp_request_id", "");
    }

    /**
     * Handles events reported by the frame module.
     *
     * @param event
     */
    @Override
    public void onPercent(int event) {
        switch (event) {
            case 1:
            case 32:
                // hide the view and stop both timers
                hideSkipViewDelayed();
                // Both timers stop, so after these events the splash no longer closes by itself.
                SdkUtils.removeMainThreadCallbacks(closeTask);
                SdkUtils.removeMainThreadCallbacks(countdownTask);
                break;
            case 2: // dismiss after 500ms
            case 33:
            case 34:
                SdkUtils.removeMainThreadCallbacks(closeTask);
                // Cleared so that the close posted next is not skipped by the flag set on a
                // successful request.
                autoStop = false;
                SdkUtils.postToMainThreadDelayed(closeTask.withCode(0), 500);
                break;
            case 35:
                SdkUtils.removeMainThreadCallbacks(closeTask);
                super.closeView(0);
                SdkUtils.removeMainThreadCallbacks(countdownTask);
                break;
            default:
                break;
        }
    }

    /**
     * On close, jumps to the target activity.
     */
    @Override
    protected void onAdClosed(int code) {
        try {
            // runs once: when not clicked, or when clicked and auto close is enabled
            if (((clicked && autoCloseEnabled) | !clicked) && !closed) {
                Logger.info("onAdClose:");
                Context activity = null;
                Logger.info("activity.getClass().getName() activity:" + activityRef);
                // The activity set through setActivity takes precedence over the context given at
                // construction.
                if (null!=activityRef){
                    activity = activityRef.get();
                }else if (null != contextRef){
                    activity = contextRef.get();
                }
                if (targetIntent != null && null!=activity && activity instanceof Activity) {
                    Logger.info("activity.getClass().getName() activity:" + activity);
                    // The jump is skipped when the current activity already is the target, so it
                    // is not started over itself.
                    if (!TextUtils.equals(((Activity)activity).getClass().getName(),targetIntent.getComponent().getClassName())) {
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        ((Activity) activity).startActivity(targetIntent);
                        ((Activity) activity).finish();
                        ((Activity) activity).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        closed = true;
                    }
                }
                recycleView();
                closed = true;

            }
            clicked = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getDefaultImg() {
        return null;
    }

    /**
     * Called when the ad request succeeded.
     */
    @Override
    protected void onBeforeShow() {
        Logger.debug("reqAdSuccess:");
        // Makes any closeTask run still pending skip its close; that task is also removed from the
        // queue here.
        autoStop = true;
        SdkUtils.removeMainThreadCallbacks(closeTask);
        // After a timeout or a forced close, onAdReady is not reported.
        if (!timedOut2) {
            SdkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("onAdReady:" + adListener);
                    if (null != adListener) {
                        adListener.onAdReady();
                    }
                }
            });
        }
    }

}
