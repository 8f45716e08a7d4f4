/*
 * Callback that receives either an error message with its code, or the list of loaded search ads.
 */
package com.zendalia.ssp.sdk.inf;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public interface SearchAdListener {
    void onAdError(String errorMsg, int code);

    void onAdReach(List<SearchAd.SearcheResponse> list);
}
