/*
 * Sends an is_cancel flag to the findByNumberUrl endpoint and reports success as a Boolean.
 * MessageSettingsParser reads the current state of this setting from findByNumber.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelTwoRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String response) {
        return parseResult(response);
    }

    /**
     * Unboxing cancel means null throws NullPointerException; true maps to "1" and false to "0".
     */
    public CancelTwoRequest(Boolean cancel, ResultCallback<Boolean> resultCallback) {
        super(ApiUrls.findByNumberUrl(), resultCallback);
        RequestParams params = new RequestParams();
        if (cancel)
            params.put("is_cancel", "1");
        else
            params.put("is_cancel", "0");
        setParams(params);
    }

    protected Boolean parseResult(String response) {
        // Only a code of 0 is success. Any other code, a missing code or a non-JSON body gives
        // false, and the JSONException is printed rather than passed on.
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
