/*
 * Posts a circle id and a new owner id to ApiUrls.transferCircleUrl(). The parsed JsonBaseParser
 * goes to the callback, which checks its code and message.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleOwnerTransferRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseMemberInfo(response);
    }

    public CircleOwnerTransferRequest(final String circleId, final String newOwnerId,
                                      final ResultCallback<JsonBaseParser> callback) {

        super(ApiUrls.transferCircleUrl(), callback);
        // No token_id is added here, unlike the circle requests that read one from AccountPrefs.
        // Only the two ids are sent.
        RequestParams params = new RequestParams();
        params.put("circle_id", circleId);
        params.put("new_owner_id", newOwnerId);
        setParams(params);
    }

    protected JsonBaseParser parseMemberInfo(final String response) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(response);
        return parser;
    }
}
