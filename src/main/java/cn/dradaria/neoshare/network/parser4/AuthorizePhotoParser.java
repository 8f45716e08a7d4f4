/*
 * Turns a JSON response into an ApiResponse carrying an AuthorizePhotoInfo, whose permission comes
 * from the "auth_success_count" value. parseData builds that response. If parsing never produced
 * one, getResult builds a response from the result and error codes alone.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizePhotoParser extends JsonBaseParser {
    /**
     * Null until parseData succeeds or getResult builds the fallback; once set, getResult returns
     * this same object on every call.
     */
    private ApiResponse<AuthorizePhotoInfo> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<AuthorizePhotoInfo> getResult() {
        if (result == null) {
            result = new ApiResponse<>(getResultCode(), getErrorCode());
        }
        return result;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        try {
            AuthorizePhotoInfo info = new AuthorizePhotoInfo();
            JSONObject jsonObject = new JSONObject(str);
            // optInt yields 0 when the key is absent or not numeric, so a missing count is stored
            // as permission 0.
            int permission = jsonObject.optInt("auth_success_count");
            info.setPermission(permission);
            result=ApiResponse.of(getResultCode(),info);
        } catch (JSONException e) {
            // On malformed JSON, result keeps its previous value, so getResult can still supply
            // the code-only response.
            NeoLog.d("ldd", "JSONException");
        }

    }
}
