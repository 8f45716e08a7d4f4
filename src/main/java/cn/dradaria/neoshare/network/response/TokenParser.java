/*
 * Reads the yachangToken value from the response data object; a missing key gives an empty string,
 * which getParsedResult returns.
 */
package cn.dradaria.neoshare.network.response;

import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser extends JsonBaseParser {
    private String token;

    @Override
    public Object getParsedResult() {
        return getToken();
    }

    public String getToken() {
        return token;
    }

    @Override
    protected void parseData(String resDataStr) throws JSONException {
        token = new JSONObject(resDataStr).optString("yachangToken");
    }
}
