/*
 * Sets a named server-side config to an integer state through handleServerConfigUrl. It reports
 * success as a Boolean that is true only when the reply carries code 0.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SetConfigRequest extends ApiRequest {

    private static final String TAG = SetConfigRequest.class.getSimpleName();

    @Override
    protected Object parseResponse(String response) {
        return parseResult(response);
    }

    /**
     * configName is sent as config_name and status as state, with no range check on status. The
     * parameters are logged under this class's tag once they are set.
     */
    public SetConfigRequest(String configName, int status, ResultCallback<Boolean> resultCallback) {
        super(ApiUrls.handleServerConfigUrl(), resultCallback);
        RequestParams params = new RequestParams();
        params.put("config_name", configName);
        params.put("state", status);
        setParams(params);
        NeoLog.info(TAG, params.toString());
    }

    protected Boolean parseResult(String response) {
        // The outcome rule matches the is_cancel requests: any JSONException, including one for a
        // missing code, is printed and mapped to false.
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
