/*
 * Reports a circle with a reason, using the stored token, and collapses the JsonBaseParser status
 * into a single String.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleReportRequest extends ApiRequest {

    /**
     * The params are gathered in a RequestParams and passed once with setParams. The URL comes
     * from ApiUrls.applyMasterUrl().
     */
    public CircleReportRequest(String circleId, String reason, ResultCallback<String> listener) {
        super(ApiUrls.applyMasterUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        params.put("reason", reason);
        setParams(params);
    }

    @Override
    protected String parseResponse(String responseString) {
        String result;
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(responseString);
        // The result is "1" when the error code equals 1. Any other code returns the parser's
        // message instead, so a caller tells success from failure by testing for "1".
        if (parser.getErrorCode() == 1) {
            result = String.valueOf(1);
        } else {
            result = parser.getMessage();
        }
        return result;
    }

}
