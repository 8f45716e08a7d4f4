/*
 * Callback for native ad loading: a failure with slot ID and type, or the loaded items.
 */
package com.zendalia.ssp.sdk.listener;

import com.zendalia.ssp.sdk.ad.NativeAdLoader;

import java.util.List;

public interface AdDataListener {
    /**
     * 广告填充失败回调
     */
	void onAdFailed(String adSlotId,int adType);

    void onAdLoaded(List<NativeAdLoader.NativeAdItem> ads);
}
