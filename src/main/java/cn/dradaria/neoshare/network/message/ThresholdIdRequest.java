/*
 * Sends the token and an optional threshold id to the follow-photo-count endpoint, then passes the
 * reply string straight to the callback.
 */
package cn.dradaria.neoshare.network.message;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class ThresholdIdRequest extends ApiRequest<String> {

    public ThresholdIdRequest(String tokenid, String thresholdId, ResultCallback<String> callback) {
        super(ApiUrls.followPhotoNumUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", tokenid);
        // A null or empty threshold id leaves the parameter out.
        if (!TextUtils.isEmpty(thresholdId)) {
            params.put("threshold_id", thresholdId);
        }
        setParams(params);
    }

    // The raw response is handed to the caller unparsed.
    @Override
    protected String parseResponse(String rawString) {
        return rawString;
    }

}
