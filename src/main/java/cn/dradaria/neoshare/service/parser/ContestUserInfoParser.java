package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.photocontest.ContestUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a photo contest entrant's registration (the data of the entrant information request).
 */
public class ContestUserInfoParser extends JsonBaseParser {

    private ContestUserInfo userInfo;

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        userInfo = new ContestUserInfo(json.optString("identity_code"), json.optString("name"),
                json.optString("email"), json.optString("qq"), json.optString("mobile"),
                json.optString("tel"), json.optString("address"), json.optString("zip_code"),
                json.optString("birthday"), json.optInt("gender"), json.optString("province"));
    }

    @Override
    public Object getParsedResult() {
        return userInfo;
    }

    /** The registration, or null when the answer held none. */
    public ContestUserInfo getUserInfo() {
        return userInfo;
    }
}
