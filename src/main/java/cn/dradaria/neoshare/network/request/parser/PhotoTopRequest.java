/*
 * Sets or clears the top flag of a photo. The constructor sends the stored token_id, photo_id and
 * toTop, and parseResponse reduces the JSON reply to the value of its code field.
 */
package cn.dradaria.neoshare.network.request.parser;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoTopRequest extends ParamsRequest {
    @Override
    protected Object parseResponse(String response) {
        return extractCode(response);
    }

    public PhotoTopRequest(String photoId, int to_top, ResultCallback<String> callback) {
        super(ApiUrls.toTopUrl(), callback);
        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("photo_id", photoId);
        // The int is sent as its decimal string, e.g. 1 becomes "1".
        addStringParam("toTop", to_top + "");
        applyParams();
    }

    /**
     * Returns code as a string, or null when the body is not JSON or has no code key.
     */
    protected String extractCode(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if(json.has("code")) {
                return json.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
