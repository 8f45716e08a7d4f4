/*
 * Reads the "url" field of a reply after the base parser has handled it. The url is reported with
 * the result code, error code and message as an ApiResponse<String>.
 */
package cn.dradaria.neoshare.network.credit.parse;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlParser extends JsonBaseParser {
    private String url;

    @Override
    public Object getParsedResult() {
        return buildResult();
    }

    @Override
    protected void parseData(String response) throws JSONException {
        super.parseData(response);

        final JSONObject respObject = new JSONObject(response);
        // optString yields "" when the key is absent, so url stays null only if parseData never
        // ran.
        url = respObject.optString("url");
    }

    public ApiResponse<String> buildResult() {
        final int resultCode = getResultCode();
        final String errorCode = getErrorCode();
        final String msg = getMessage();

        return ApiResponse.of(resultCode, errorCode, msg, url);
    }
}
