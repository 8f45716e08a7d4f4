/*
 * Holds one ad for a slot together with its request settings, touch points and tracking templates.
 * setAdType and setRequestType store their type first and then reset the dependent timing or retry
 * values to per-type defaults. getTrackingUrls fills the templates stored for one tracking type
 * with the touch points, sizes, reqId, clickId and the user agent saved in SDK preferences.
 */
package com.zendalia.ssp.base.core.ad.request2;

import android.text.TextUtils;
import android.util.SparseArray;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AdData {

    /**
     * A fresh random UUID is drawn for each instance when it is constructed.
     */
    public final String requestId = UUID.randomUUID().toString();
    public String slotId;
    public String adId = "";
    public String dspName = "";
    public int sourceType;
    public String sourceName;
    public String sign = "";
    public boolean isValid;
    public String errorMsg = "";
    public int adType;
    public int loadCount;
    public int bidPrice;
    public String templateId;
    public String extTag = "";
    public boolean closeable;
    public String creativeUrl;
    public byte[] extraData;
    public String cookie = "";
    public String deeplink = "";
    public int orientation;
    public MaterialInfo material;
    public ClickInfo click;
    public ImpressionInfo impression;
    public int loadState = 0;
    public int shownCount = 0;
    public long startTimeMs = 0;
    public long endTimeMs = 0;
    public long costMs = 0;
    /**
     * Touch coordinates substituted into both the ${down_x} and __DOWN_X__ style macros of
     * tracking URLs; they stay 0 until set.
     */
    public int downX = 0;
    public int downY = 0;
    public int upX = 0;
    public int upY = 0;
    public String clickId = "";
    public boolean isClicked = false;
    public boolean isExposed = false;
    public boolean displayed = false;
    public String rawJson;
    public int clType;
    public String wkAppId;
    public String wkAppSecret;
    public String wkChannelId;
    public String wkDownloadStartTracker;
    public String wkDownloadTracker;
    public String wkImpressionTracker;
    public String wkInstallTracker;
    public String campaignId = "";
    public String sourceAppId = "";
    public long expireTime = 0;
    public AdData parentAd = null;
    /**
     * When non-empty, getTrackingUrls appends this to every tracking URL as a req_id parameter.
     */
    public String reqId = "";
    public String pageUrl;
    public String iconUrl = "";
    public String videoUrl = "";
    public String coverUrl = "";
    public String landingPage;
    public String brandName = "";
    public String description = "";
    /**
     * Tracking URL templates keyed by tracking type; a type with no entry makes getTrackingUrls
     * return an empty set.
     */
    public SparseArray<String[]> trackingUrls;
    public int sequence;
    public int displayMode;
    /**
     * refreshIntervalMs and timeoutMs are in milliseconds; retryLimit is a plain count.
     */
    public long refreshIntervalMs;
    public long timeoutMs;
    public long retryLimit;
    public int reqWidth;
    public int reqHeight;
    public int adWidth;
    public int adHeight;
    public String appName = "";
    public String packageName = "";
    public String downloadUrl = "";

    /**
     * adType is assigned first because setTimeout and setRefreshInterval switch on it; passing 0
     * reapplies the defaults and replaces any earlier custom value.
     */
    public void setAdType(int adType) {
        this.adType = adType;
        setTimeout(0);
        setRefreshInterval(0);
    }

    /**
     * requestType must be assigned before setRetryLimit(0) reads it.
     */
    public void setRequestType(int type) {
        this.requestType = type;
        setRetryLimit(0);
    }

    public int requestType;

    /**
     * Zero selects the 3000 ms default, which every adType branch gives; any other value is
     * seconds, so 5 becomes 5000 ms, multiplied in int before widening to long.
     */
    public void setTimeout(int timeout) {
        if (timeout == 0) {
            switch (adType) {

                case 1:
                    timeoutMs = 3000;
                    break;
                case 2:
                    timeoutMs = 3000;
                    break;

                case 3:
                    timeoutMs = 3000;
                    break;

                case 4:
                    timeoutMs = 3000;
                    break;
                default:
                    timeoutMs = 3000;
                    break;
            }
        } else {
            timeoutMs = timeout * 1000;
        }
    }

    /**
     * Zero selects 2000 ms for every adType; any other value is seconds, e.g. 30 becomes 30000 ms.
     */
    public void setRefreshInterval(int refreshInterval) {
        if (refreshInterval == 0) {
            switch (adType) {
                case 1:
                    refreshIntervalMs = 2000;
                    break;
                case 2:
                    refreshIntervalMs = 2000;
                    break;
                case 3:
                    refreshIntervalMs = 2000;
                    break;
                case 4:
                    refreshIntervalMs = 2000;
                    break;
                default:
                    refreshIntervalMs = 2000;
                    break;
            }
        } else {
            refreshIntervalMs = refreshInterval * 1000;
        }
    }

    /**
     * Zero picks a default from requestType: 0 or 1 give 2, 2 gives 4, 3 gives 3, and any other
     * type leaves retryLimit unchanged. A nonzero value is stored as given.
     */
    public void setRetryLimit(int retryLimit) {
        if (retryLimit == 0) {
            switch (requestType) {
                case 0:
                case 1:
                    this.retryLimit = 2;
                    break;
                case 2:
                    this.retryLimit = 4;
                    break;
                case 3:
                    this.retryLimit = 3;
                    break;
                default:
                    break;
            }
        } else {
            this.retryLimit = retryLimit;
        }
    }

    // Returns the tracking URLs of the given type with their macros filled in.
    public Set<String> getTrackingUrls(int type) {
        // The tracking type picks the __ACTION_ID__ value: 4 gives 6, 3 gives 7, 2 gives 5, and
        // any other type gives 0.
        int actionId = 0;
        if (type == 4) {
            actionId = 6;
        } else if (type == 3) {
            actionId = 7;
        } else if (type == 2) {
            actionId = 5;
        }

        // The stored user agent is URL-encoded so it can sit in a query string; if encoding fails
        // it stays empty.
        String ua = "";
        try {
            ua = URLEncoder.encode(SdkUtils.getAdInfoPrefs().getString("UA_KEY", ""), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Set<String> urlSet;
        // Any exception here, including a null trackingUrls, drops the partial results and returns
        // an empty set.
        try {
            String[] urls = trackingUrls.get(type);
            if (urls == null) return new HashSet<String>();
            urlSet = new HashSet<String>();
            for (String urlFormat : urls) {
                Logger.debug(",ad" + this.toString() + "ad.down_x: " + downX + ",ad.down_y:" + downY + ",ad.up_x:" + upX
                        + ",ad.up_y:" + upY);
                // req_id is appended before macro replacement, so it follows the template's own
                // parameters.
                if (!TextUtils.isEmpty(reqId)) {
                    urlFormat += "&req_id=" + reqId;
                }
                // The clock is read per template, so URLs built in one call can carry different
                // __TS__ values. Example: type 3, template a=__ACTION_ID__&x=__DOWN_X__, downX 120
                // and reqId r1 give a=7&x=120&req_id=r1.
                String url = urlFormat.replace("__TS__", System.currentTimeMillis() + "")
                        .replace("${down_x}", downX + "").replace("${down_y}", downY + "")
                        .replace("${up_x}", upX + "").replace("${up_y}", upY + "")
                        .replace("${User-Agent}", ua)
                        .replace("__REQ_WIDTH__", reqWidth + "").replace("__REQ_HEIGHT__", reqHeight + "")
                        .replace("__WIDTH__", adWidth + "").replace("__HEIGHT__", adHeight + "")
                        .replace("__DOWN_X__", downX + "").replace("__DOWN_Y__", downY + "")
                        .replace("__UP_X__", upX + "").replace("__UP_Y__", upY + "")
                        .replace("__ACTION_ID__", actionId + "").replace("__CLICK_ID__", clickId + "");
                urlSet.add(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HashSet<String>();
        }
        return urlSet;
    }

    public static class MaterialInfo {

        public String title;
        public String description;
        public String imageUrl;
        public String iconUrl;
        public byte[] imageData;
        public byte[] iconData;
        public String videoUrl;
        public String brand;
    }

    public static class ClickInfo {

        public int clickType;
        public String clickUrl;
        public String deeplink;
        public String[] clickUrls;
        public String clickArea;
    }

    public static class ImpressionInfo {

        public int trackingType;
        public String trackingId;
        public String trackingName;
        public String trackingParams;
        public String[] trackingUrls;
    }
}
