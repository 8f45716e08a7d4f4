/*
 * Carries the caller's inputs for one ad request; RequestJsonBuilder reads the app, channel, slot,
 * size, keyword, user agent and extra-data fields.
 */
package com.zendalia.ssp.base.core.ad.request2;

import com.zendalia.ssp.base.core.common.ConstantPool;

import java.util.Map;

public class AdRequestParams {

    public String appId;
    /**
     * Package-private, read directly by RequestJsonBuilder in this package.
     */
    String channelId;
    public String userAgent = "";
    public String slotId;
    public ConstantPool.AdType adType;
    public String keyword;
    public int[] sizeArray;
    /**
     * When non-null, extras is written in place of extraJson.
     */
    public Map<String, Object> extras = null;
    public String extraJson = "";
    public String userId;
    public String markId;

    public AdRequestParams(String appId, String slotId, String channelId, ConstantPool.AdType adType, String keyword) {
        this.appId = appId;
        this.slotId = slotId;
        this.channelId = channelId;
        this.adType = adType;
        this.keyword = keyword;
    }
}
