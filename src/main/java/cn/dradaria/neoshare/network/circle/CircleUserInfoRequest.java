/*
 * Posts a circle id and a user id, with the stored token, to ApiUrls.inviteUserUrl(). It hands
 * back the parsed RemainTimeParser, so the callback reads the outcome from the parser rather than
 * from a plain value.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;

public class CircleUserInfoRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseUserInfo(response);
    }

    public CircleUserInfoRequest(final String circleId, final String userId,
                                 final ResultCallback<RemainTimeParser> callback) {

        super(ApiUrls.inviteUserUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("user_id", userId);
        setParams(params);
    }

    /**
     * 解析邀请指定好友用户的结果。
     */
    protected RemainTimeParser parseUserInfo(final String response) {
        // A new parser is built for each response and returned whether or not the reply reports
        // success, so callers inspect it to tell the two apart.
        RemainTimeParser parser = new RemainTimeParser();
        parser.onRawResponse(response);
        return parser;
    }
}
