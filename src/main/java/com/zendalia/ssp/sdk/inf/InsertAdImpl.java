/*
 * Wraps a single SDK InsertAd created in the constructor and forwards each interface call to it,
 * logging showAd, clearAd and getAdView at debug level first.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.Map;

public class InsertAdImpl implements InsertAd {
    private com.zendalia.ssp.sdk.ad.InsertAd insertAdDelegate;

    @Keep
    public InsertAdImpl(Activity context, String spaceId) {
        insertAdDelegate = new com.zendalia.ssp.sdk.ad.InsertAd(context, spaceId);
    }

    @Override
    public void showAd() {
        Logger.debug("InsertAdImpl.showAd");
        insertAdDelegate.showAd();
    }

    /**
     * clearAd maps to dismissAd on the delegate.
     */
    @Override
    public void clearAd() {
        Logger.debug("InsertAdImpl.clearAd");
        insertAdDelegate.dismissAd();
    }

    @Override
    public View getAdView() {
        Logger.debug("InsertAdImpl.getAdView");
        return insertAdDelegate.getAdView();
    }

    @Override
    public Object getOrigin() {
        return insertAdDelegate;
    }

    @Override
    public boolean isAdReady() {
        return insertAdDelegate.isAdReady();
    }

    @Override
    public void setHjAdListener(AdEventListener listener) {
        insertAdDelegate.onAdReach(listener);
    }

    /**
     * Loading is carried out by the delegate's buildTimeJson; no other load call is made here.
     */
    @Override
    public void loadAd() {
        insertAdDelegate.buildTimeJson();
    }

    /**
     * The session id is stored through the delegate's setSlotId.
     */
    @Override
    public void setSessionId(String text) {
        insertAdDelegate.setSlotId(text);
    }

    @Override
    public void setExtend(Map<String, Object> params) {
        insertAdDelegate.setExtras(params);
    }
}
