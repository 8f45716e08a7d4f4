/*
 * Callbacks an AbstractAd sends over an ad's life: failure, ready, shown, closed, and view errors
 * from closing reasons other than 4.
 */
package com.zendalia.ssp.sdk.listener;

public interface AdEventListener {
    /**
     * 
     * 广告填充失败回调,e为失败描述信息
     * 
     */
    void onAdFailed(String e, int adType);

    /**
     * 
     * 广告请求到数据后即会回调
     * 
     */
    void onAdReady();

    /**
     * 
     * 广告view显示出来的时候回调
     * 
     */
    void onAdShow();

    /**
     * 
     * 广告点击关闭回调，如果广告显示失败请在onAdError回调里面移除广告
     * 
     */
    void onAdClose(int closeType);

    void onAdError(int e);
}
