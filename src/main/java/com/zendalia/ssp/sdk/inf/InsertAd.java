/*
 * Declares the interstitial ad handle; InsertAdImpl forwards each method to one SDK InsertAd, and
 * getOrigin returns that object for code that needs the concrete type.
 */
package com.zendalia.ssp.sdk.inf;

import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.Map;

@Keep
public interface InsertAd {
    //  展示广告
    void showAd();

    //  清除广告
    void clearAd();

    //  获取广告视图
    View getAdView();

    Object getOrigin();

    //  广告是否加载就绪
    boolean isAdReady();

    // 设置广告事件监听
    void setHjAdListener(AdEventListener callback);

    //  主动加载广告内容
    void loadAd();

    //  设置广告事务id
    void setSessionId(String text);

    //  设置扩展参数
    void setExtend(Map<String, Object> params);
}
