/*
 * Reads remain_time from a JSON object reply and wraps it with the result and error codes in an
 * ApiResponse.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainTimeParser extends JsonBaseParser {

    /**
     * Boxed, so an absent key leaves it null, and the response then carries null as its payload.
     */
    private Long remainTime;

    @Override
    public Object getParsedResult() {
        return toResult();
    }

    public ApiResponse<Long> toResult() {
        return ApiResponse.of(getResultCode(), getErrorCode(), remainTime);
    }

    @Override
    protected void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        if (json.has("remain_time")) {
            // getLong throws JSONException when the value cannot be read as a number.
            remainTime = json.getLong("remain_time");
        }
    }

}
