/*
 * Posts a circle id and a user id, with the stored token, to ApiUrls.revokeMasterUrl(). The reply
 * is reduced to a status string for the callback.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleMemberRemoveRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseMessage(response);
    }

    public CircleMemberRemoveRequest(final String circleId, final String userId,
                                     final ResultCallback<String> callback) {

        super(ApiUrls.revokeMasterUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("user_id", userId);
        setParams(params);
    }

    /**
     * 对移除圈子中的成员的结果进行解析。
     */
    protected String parseMessage(final String response) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(response);
        // Error code 1 becomes the string "1", and any other code passes the parser's message
        // through. Callers therefore compare the result against "1" to detect success.
        if (parser.getErrorCode() == 1) {
            return String.valueOf(1);
        }
        return parser.getMessage();
    }
}
