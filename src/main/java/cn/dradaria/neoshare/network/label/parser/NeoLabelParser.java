/*
 * Parses a single-label reply. It overrides onRawResponse to read the top-level "code" itself,
 * then builds an ApiResponse from the resulting codes. If "data" is present, parseData fills that
 * response with one NeoLabel.
 */
package cn.dradaria.neoshare.network.label.parser;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoLabelParser extends JsonBaseParser {
    private static final String TAG = NeoLabelParser.class.getSimpleName();
    ApiResponse<NeoLabel> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }
    
    public ApiResponse<NeoLabel> getResult() {
        return result;
    }

    @Override
    public void onRawResponse(String responseString) {
        // A JSONException is caught and dropped. Bad JSON leaves result as it was: null on a first
        // call, or without data if only the data part fails.
        try {
            JSONObject json = new JSONObject(responseString);
            if (json.has("code")) {
                String responseCode = json.getString("code");
                // Only the string "0" counts as success and sets result code 1. Any other code is
                // stored as the error code, and a reply with no "code" sets neither.
                if ("0".equals(responseCode)) {
                    setResultCode(1);
                } else {
                    setErrorCode(responseCode);
                }
            }
            result = new ApiResponse<NeoLabel>(getResultCode(), getErrorCode());
            if (json.has("data")) {
                // The data object is passed on as text and parsed a second time in parseData.
                parseData(json.getString("data"));
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void parseData(String data) throws JSONException {
        NeoLog.debug(TAG, "parseData:" + data);
        JSONObject json = new JSONObject(data);
        NeoLabel neoLabel = new NeoLabel();
        neoLabel.setId(json.optInt("id"));
        neoLabel.setName(json.optString("name"));
        neoLabel.setType(json.optString("type"));
        result.setData(neoLabel);
    }
}
