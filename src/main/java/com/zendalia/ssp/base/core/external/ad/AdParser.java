package com.zendalia.ssp.base.core.external.ad;

import com.zendalia.ssp.base.core.ad.request.AdCache;
import com.zendalia.ssp.base.core.lockscreen.cache.CacheEntry;
import com.zendalia.ssp.base.core.lockscreen.cache.CachedAd;
import com.zendalia.ssp.base.utils.Logger;

import org.json.JSONObject;

/**
 * 解析合作方 (vendor) 下发的单个广告 json.
 */
public class AdParser {

    /**
     * @return 解析出的广告, json 无效时为 null
     */
    public static CacheEntry parse(String json) {
        try {
            return new CachedAd(AdCache.getInstance().parseAd(new JSONObject(json), false));
        } catch (Exception e) {
            Logger.warn("parse vendor ad failed: " + e);
            return null;
        }
    }
}
