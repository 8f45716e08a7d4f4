/*
 * Asks the user-unread endpoint for system messages and reduces the JSON reply to its data field,
 * as a String for the callback.
 */
package cn.dradaria.neoshare.network.message;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class SystemMessageRequest extends ApiRequest {

    public SystemMessageRequest(int MsgId, ResultCallback<String> callback) {
        super(ApiUrls.userMsgUnreadUrl(), callback);
        RequestParams params = new RequestParams();
        // An id of zero or below sends no lastest_system_id parameter at all.
        if (MsgId > 0) {
            params.put("lastest_system_id", MsgId);
        }
        setParams(params);
    }

    @Override
    protected Object parseResponse(String response) {
        return parseData(response);
    }

    /**
     * Returns the data value as a string. It returns an empty string when the body is not valid
     * JSON or has no data key; JSON errors are printed, not thrown.
     */
    protected String parseData(String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
            if (json.has("data")) {
                return json.getString("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
