/*
 * Posts a circle id, a user id, an integer result, an optional reason and a message id to the
 * handle-apply-master endpoint. It returns the JsonBaseParser that read the reply.
 */
package cn.dradaria.neoshare.network.message;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleReportRequest extends ApiRequest<JsonBaseParser> {

    public CircleReportRequest(String circleIdHex, String userIdHex, String reason, int result, String msgIdHex,
            ResultCallback<JsonBaseParser> callback) {
        super(ApiUrls.handleApplyMasterUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("circle_id", circleIdHex);
        params.put("user_id", userIdHex);
        // result is sent as the int given; its meaning is left to the caller.
        params.put("result", result);
        // A null or empty reason leaves the key out entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason", reason);
        }
        params.put("msg_id", msgIdHex);

        setParams(params);
    }

    @Override
    protected JsonBaseParser parseResponse(String rawString) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(rawString);

        return parser;
    }

}
