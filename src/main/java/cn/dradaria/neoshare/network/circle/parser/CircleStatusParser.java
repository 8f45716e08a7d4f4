/*
 * Parses the status reply to a circle creation, reading status and name into a CircleCreateResult
 * and wrapping it with the reply's result code, error code and message in an ApiResponse.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleCreateResult;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleStatusParser extends JsonBaseParser {
    private CircleCreateResult status;

    @Override
    public Object getParsedResult() {
        return toResult();
    }

    public ApiResponse<CircleCreateResult> toResult() {
        return ApiResponse.of(getResultCode(), getErrorCode(), getMessage(), status);
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // Base-class parsing of the text runs before the body is read here.
        super.parseData(data);
        try {
            // If the text is not a JSON object, the exception is printed and status is not
            // assigned, so toResult carries a null payload when no earlier parse set one.
            JSONObject json = new JSONObject(data);
            status = new CircleCreateResult();
            if (json.has("status")) {
                // Without a status key, type keeps the model's default.
                status.type = json.getInt("status");
            }
            if (json.has("name")) {
                status.name = json.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
