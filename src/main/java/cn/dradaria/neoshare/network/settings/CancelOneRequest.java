/*
 * Sends an is_cancel flag to the toggleCopyrightUrl endpoint and reports, as a Boolean, whether
 * the server accepted it. MessageSettingsParser reads the current state of this setting from
 * userCopyRight.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOneRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String response) {
        return parseResult(response);
    }

    /**
     * Because cancel is unboxed here, a null value throws NullPointerException; true is sent as
     * "1" and false as "0".
     */
    public CancelOneRequest(Boolean cancel, ResultCallback<Boolean> resultCallback) {
        super(ApiUrls.toggleCopyrightUrl(), resultCallback);
        RequestParams params = new RequestParams();
        if (cancel)
            params.put("is_cancel", "1");
        else
            params.put("is_cancel", "0");
        setParams(params);
    }

    protected Boolean parseResult(String response) {
        // Success needs a numeric code of exactly 0. A body that is not JSON, or has no code,
        // throws JSONException, which is printed and yields false.
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("code") == 0)
                return true;
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
