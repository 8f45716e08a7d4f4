package com.zendalia.ssp.sdk.ad;

import com.zendalia.ssp.sdk.callback.ActivityClosedCallback;

/**
 * 插屏广告对象, 持有接入方 Activity 关闭时的回调.
 */
public class InterstitialAd {
    private ActivityClosedCallback closedCallback;

    public void setActivityClosedCallback(ActivityClosedCallback callback) {
        closedCallback = callback;
    }

    /**
     * 接入方 Activity 关闭时调用.
     */
    public void onActivityClosed() {
        if (closedCallback != null) {
            closedCallback.onActivityClosed();
        }
    }
}
