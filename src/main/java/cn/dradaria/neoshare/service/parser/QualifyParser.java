/*
 * Reads a "qualify" value, and in one case a "url", from the response data. Which keys are read
 * depends on the error code and message held by the base parser.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;

import org.json.JSONException;
import org.json.JSONObject;

public class QualifyParser extends JsonBaseParser {

    private String qualify;
    private String url;

    @Override
    public Object getParsedResult() {
        return getQualify();
    }

    public String getQualify() {
        return this.qualify;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public void parseData(String data) throws JSONException {
        LogUtil2.logDebugTag(tag, "data:" + data + "getResultCode=" + getErrorCode());
        LogUtil2.logDebugTag(tag, "getErrorCode=" + getErrorCode());
        JSONObject jsonObject = new JSONObject(data);
        // When getErrorCode returns 1, only "qualify" is read; otherwise "url" and "qualify" are
        // read only when getMessage equals the text "8001", and in every other case nothing is
        // stored.
        if (getErrorCode() == 1) {
            if (jsonObject.has("qualify")) {
                qualify = jsonObject.getString("qualify");
            }
        } else if(getMessage().equals(String.valueOf(8001))) {
            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }

            if (jsonObject.has("qualify")) {
                qualify = jsonObject.getString("qualify");
            }
        }
    }
}
