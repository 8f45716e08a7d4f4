/*
 * Callback for search ad loading, receiving either a failure with slot ID and code or the loaded
 * items.
 */
package com.zendalia.ssp.sdk.listener;

import com.zendalia.ssp.sdk.ad.SearchAdLoader;

import java.util.List;

public interface AdRequestListener {
    /**
     * 广告填充失败回调
     */
	void onAdFailed(String adSlotId, int code);

    /**
     * 广告填充成功回调，ads表示返回的广告对象列表
     * @param ads
     */
    void onAdLoaded(List<SearchAdLoader.SearchAdItem> ads);
}
