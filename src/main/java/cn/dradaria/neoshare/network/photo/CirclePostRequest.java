/*
 * Removes one post from a circle and reports the outcome as a string. The constructor fills
 * token_id from the stored account prefs, plus circle_id and post_id. parseResponse passes the
 * body to extractResult, which yields "1" on success and the server's message otherwise.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CirclePostRequest extends ApiRequest {
    @Override
    protected Object parseResponse(String response) {
        return extractResult(response);
    }

    public CirclePostRequest(String circleId, String postId, ResultCallback<String> callback) {
        super(ApiUrls.removePostUrl(), callback);
        RequestParams params = new RequestParams();
        // The token is read from the account prefs when the request is built, so the caller does
        // not pass it in.
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("post_id", postId);
        setParams(params);
    }

    protected String extractResult(String response) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(response);
        // Error code 1 is the success case, and it is returned as the string "1" so callers can
        // tell it apart from a message.
        if (parser.getErrorCode() == 1) {
            return String.valueOf(1);
        } else {
            return parser.getMessage();
        }
    }
}
