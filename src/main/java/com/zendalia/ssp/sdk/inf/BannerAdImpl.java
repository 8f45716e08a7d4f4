/*
 * Adapts one com.zendalia.ssp.sdk.ad.BannerAd to the BannerAd interface. The constructor used
 * decides which SDK constructor builds it, and every later call goes to that single instance. The
 * view methods act only on views that are the SDK's BannerView and ignore any other View,
 * including null.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.sdk.listener.AdEventListener;

public class BannerAdImpl implements BannerAd {
    /**
     * Created once in each constructor and never replaced; getOrigin hands out this same object.
     */
    private com.zendalia.ssp.sdk.ad.BannerAd banner;

    @Keep
    public BannerAdImpl(Activity context, String spaceId) {
        banner = new com.zendalia.ssp.sdk.ad.BannerAd(context, spaceId);
    }

    @Keep
    public BannerAdImpl(Activity context, String spaceId, boolean quietUpdate) {
        banner = new com.zendalia.ssp.sdk.ad.BannerAd(context, spaceId, quietUpdate);
    }

    @Keep
    public BannerAdImpl(Activity context, String spaceId, boolean quietUpdate,
                   String channelId, String uid) {
        banner = new com.zendalia.ssp.sdk.ad.BannerAd(context, spaceId, quietUpdate, channelId, uid);
    }

    @Override
    public void setHjAdListener(AdEventListener listener) {
        banner.onAdReach(listener);
    }

    @Override
    public void setAdShareClickListener(ImageLoadCallback helper) {
        banner.setFrameListener(helper);
    }

    @Override
    public void setViewScale(Double scale) {
        banner.setScale2(scale);
    }

    @Override
    public View getAdView() {
        return banner.getAdView();
    }

    /**
     * instanceof is false for null, so a null or non-BannerView view is silently skipped rather
     * than refreshed.
     */
    @Override
    public void recycleBannerView(View convertView) {
        if (convertView instanceof com.zendalia.ssp.sdk.ad.BannerAd.BannerView) {
            ((com.zendalia.ssp.sdk.ad.BannerAd.BannerView) convertView).refreshView();
        }
    }

    @Override
    public void setCloseBtnVisible(View adView, boolean visible) {
        if (adView instanceof com.zendalia.ssp.sdk.ad.BannerAd.BannerView) {
            ((com.zendalia.ssp.sdk.ad.BannerAd.BannerView) adView).setCloseBtnVisible(visible);
        }
    }

    @Override
    public Object getOrigin() {
        return banner;
    }

}
