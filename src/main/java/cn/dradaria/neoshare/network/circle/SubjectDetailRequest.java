/*
 * Sends a circle id and token to ApiUrls.quitCircleUrl() and passes the filled RemainTimeParser
 * itself to the callback. This RemainTimeParser is the one in service.parser, not the one in
 * network.circle.parser that the join request uses.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;

public class SubjectDetailRequest extends ApiRequest {

    public SubjectDetailRequest(String token, String tagId, ResultCallback<RemainTimeParser> listener) {
        super(ApiUrls.quitCircleUrl(), listener);
        RequestParams params = new RequestParams();
        // The tagId argument is sent as circle_id.
        params.put("circle_id", tagId);
        params.put("token_id", token);
        setParams(params);
    }


    @Override
    protected RemainTimeParser parseResponse(String responseString) {
        RemainTimeParser quitCircleParser = new RemainTimeParser();
        quitCircleParser.onRawResponse(responseString);
        return quitCircleParser;
    }

}
