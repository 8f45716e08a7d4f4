/*
 * Posts a circle id and a user id, with the stored token, to ApiUrls.setMasterUrl(). Unlike the
 * requests that return a string, it hands the whole JsonBaseParser to the callback, so the caller
 * reads the error code and message itself.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleMemberStatusRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseMemberInfo(response);
    }

    public CircleMemberStatusRequest(final String circleId, final String userId,
                                     final ResultCallback<JsonBaseParser> callback) {

        super(ApiUrls.setMasterUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("user_id", userId);
        setParams(params);
    }

    /**
     * Builds a fresh parser for each response and returns it after parsing, without checking the
     * code.
     */
    protected JsonBaseParser parseMemberInfo(final String response) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(response);
        return parser;
    }
}
