package com.zendalia.ssp.base.core.lockscreen.cache;

import com.zendalia.ssp.base.utils.SdkUtils;

/**
 * Static entry point to the ad cache using the SDK application context.
 */
public class AdCacheReader {
	/**
	 * 根据广告位ID，获取广告
	 *
	 * @param slotId 广告位ID
	 * @return 广告信息
	 */
	public static CacheEntry getAd(String slotId) {
		// Returns null when no ad is cached for the slot or reading fails.
		return AdCacheStore.getInstance(SdkUtils.getAppContext()).queryAd(slotId);
	}
}
