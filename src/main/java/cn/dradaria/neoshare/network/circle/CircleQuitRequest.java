/*
 * Posts a circle id with the stored token to ApiUrls.isApplyMasterUrl() and turns the
 * JsonBaseParser status into a small String map. Unlike the ParamsRequest subclasses, this request
 * collects its params in a RequestParams and hands them over once with setParams.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.HashMap;
import java.util.Map;

public class CircleQuitRequest extends ApiRequest {

    /**
     * The activeId argument is sent as circle_id.
     */
    public CircleQuitRequest(String activeId, ResultCallback listener) {
        super(ApiUrls.isApplyMasterUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", activeId);
        setParams(params);
    }

    @Override
    protected Map<String, String> parseResponse(String responseString) {
        Map<String, String> result = new HashMap<String, String>();
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(responseString);
        // Error code 1 means success here, and only then is "code" the string "1". Any other code
        // puts the parser's message in both "code" and "message", so callers should compare "code"
        // with "1" rather than read it as a number.
        if (parser.getErrorCode() == 1) {
            result.put("code", String.valueOf(1));
        } else {
            result.put("code", parser.getMessage());
            result.put("message", parser.getMessage());
        }
        return result;
    }

}
