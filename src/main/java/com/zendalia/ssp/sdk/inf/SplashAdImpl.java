/*
 * Puts the com.zendalia.ssp.sdk.ad splash loader behind the SplashAd interface through one
 * delegate created by either constructor. Several interface methods map to delegate methods with
 * different names, so the delegate call is the one to check when changing behavior.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.Map;

/**
 * Forwards every SplashAd call to a com.zendalia.ssp.sdk.ad.SplashAdImpl; getOrigin returns that loader.
 */
public class SplashAdImpl implements SplashAd {
    private com.zendalia.ssp.sdk.ad.SplashAdImpl delegate;

    /**
     * The target is a raw Class passed unchanged to the delegate.
     */
    @Keep
    public SplashAdImpl(Activity activity, Class target, String slotId) {
        this.delegate = new com.zendalia.ssp.sdk.ad.SplashAdImpl(activity, target, slotId);
    }

    /**
     * Builds the delegate with a null activity and target. setActivityContext is the method here
     * that supplies an Activity afterwards.
     */
    @Keep
    public SplashAdImpl(String slotId) {
        this.delegate = new com.zendalia.ssp.sdk.ad.SplashAdImpl(null, null, slotId);
    }

    @Override
    public void setIntent(Intent targetIntent) {
        this.delegate.setTargetIntent(targetIntent);
    }

    @Override
    public void setIsJumpTargetWhenFail(boolean isJumpTargetWhenFail) {
        this.delegate.setAutoCloseEnabled(isJumpTargetWhenFail);
    }

    @Override
    public void setAutoCloseTime(long closeDelay) {
        this.delegate.setCloseDelay(closeDelay);
    }

    /**
     * Times are passed on as raw longs, with no unit conversion or range check here.
     */
    @Override
    public void setShowAdTime(long adShowTime) {
        this.delegate.setShowDuration(adShowTime);
    }

    @Override
    public void showCountDown(boolean isShowCountDown) {
        this.delegate.setUseCountdown(isShowCountDown);
    }

    @Override
    public void setBrandPormotionImg(int imageID) {
        this.delegate.setImageResId(imageID);
    }

    @Override
    public View getAdView() {
        return this.delegate.getAdView();
    }

    @Override
    public void setActivityContext(Activity mActivity) {
        this.delegate.setActivity(mActivity);
    }

    /**
     * Starting the ad is delegated to reportDownloadTimeout; no other call is made here.
     */
    @Override
    public void loadAndShowAd() {
        this.delegate.reportDownloadTimeout();
    }

    @Override
    public boolean getIsClose() {
        return this.delegate.isClosed();
    }

    @Override
    public void setCountControl(boolean isCacheShowTime) {
        this.delegate.setCacheShowTime(isCacheShowTime);
    }

    @Override
    public void setShowAdTimeOut(long hTimeOut) {
        this.delegate.setTimeout(hTimeOut);
    }

    @Override
    public String getReqId() {
        return this.delegate.getRequestId();
    }

    @Override
    public void setSessionId(String sessionId) {
        this.delegate.setSlotId(sessionId);
    }

    @Override
    public void setExtend(Map<String, Object> extend) {
        this.delegate.setExtras(extend);
    }

    @Override
    public Object getOrigin() {
        return this.delegate;
    }

    /**
     * Registers the listener by passing it to the delegate's onAdReach.
     */
    @Override
    public void setHjAdListener(AdEventListener adEventListener) {
        this.delegate.onAdReach(adEventListener);
    }
}
