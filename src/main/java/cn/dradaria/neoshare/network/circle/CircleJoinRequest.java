/*
 * Joins a circle by id using the stored token. Instead of supplying a parser through createParser,
 * it overrides parseResponse directly.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.circle.parser.RemainTimeParser;
import cn.dradaria.neoshare.utils.NeoLog;

/**
 * The raw ParamsRequest and ResultCallback types are used, so the ApiResponse<Long> built below is
 * not type-checked against the listener.
 */
public class CircleJoinRequest extends ParamsRequest {

    public CircleJoinRequest(String circleId, ResultCallback listener) {
        super(ApiUrls.joinCircleUrl(), listener);
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("circle_id", circleId);

        applyParams();
    }

    @Override
    protected ApiResponse<Long> parseResponse(String responseString) {
        NeoLog.info("CircleJoinRequest", responseString);
        RemainTimeParser parser = new RemainTimeParser();
        parser.onRawResponse(responseString);
        return parser.toResult();
    }

}
