package com.zendalia.ssp.sdk.ad;

/**
 * 广告位.
 */
public class AdSlot {
    public final String slotId;

    public AdSlot(String slotId) {
        this.slotId = slotId;
    }
}
