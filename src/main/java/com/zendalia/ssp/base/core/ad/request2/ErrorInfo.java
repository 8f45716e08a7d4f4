/*
 * Carries the campaign, ad slot, numeric reason and message of one failure for ErrorJsonBuilder to
 * serialize.
 */
package com.zendalia.ssp.base.core.ad.request2;

public class ErrorInfo {

    public String campaignId;
    public String adSlotId;
    public int reason;
    public String message;

    public ErrorInfo(String campaignId, String adSlotId, int reason, String message) {
        this.campaignId = campaignId;
        this.adSlotId = adSlotId;
        this.reason = reason;
        this.message = message;
    }
}
