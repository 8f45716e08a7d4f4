/*
 * Declares the public splash-ad contract. Setters configure timing, countdown, brand image, target
 * intent, session and extras, and setHjAdListener registers an AdEventListener. loadAndShowAd
 * starts the ad, and getters report the ad view, request id and closed state.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.Map;

@Keep
public interface SplashAd {
    View getAdView();

    boolean getIsClose();

    Object getOrigin();

    String getReqId();

    void loadAndShowAd();

    void setActivityContext(Activity activity);

    void setAutoCloseTime(long closeDelay);

    void setBrandPormotionImg(int imageID);

    void setCountControl(boolean isCacheShowTime);

    void setExtend(Map<String, Object> extend);

    void setHjAdListener(AdEventListener adEventListener);

    void setIntent(Intent targetIntent);

    void setIsJumpTargetWhenFail(boolean isJumpTargetWhenFail);

    void setSessionId(String sessionId);

    void setShowAdTime(long adShowTime);

    void setShowAdTimeOut(long hTimeOut);

    void showCountDown(boolean isShowCountDown);
}
