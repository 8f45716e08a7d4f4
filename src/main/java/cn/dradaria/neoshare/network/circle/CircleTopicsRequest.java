/*
 * Pages a circle's subjects by time and returns the CircleTopicIdListParser it filled, leaving the
 * status check to the callback.
 */
package cn.dradaria.neoshare.network.circle;

import android.util.Log;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleTopicIdListParser;

public class CircleTopicsRequest extends ApiRequest {

    /**
     * The last argument is a time cursor, and -1 requests the first page.
     */
    public CircleTopicsRequest(String token, String circleId, long last, int size, ResultCallback<CircleTopicIdListParser> listener) {
        super(ApiUrls.subjectByCircleUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("circle_id", circleId);
        // Only a real cursor is sent as since_time, such as the create time of the last item
        // already shown.
        if (last != -1) {
            params.put("since_time", last);
        }

        params.put("token_id", token);
        params.put("page_size", size);
        setParams(params);
    }


    @Override
    protected CircleTopicIdListParser parseResponse(String responseString) {
        // Logs the raw body at error level under the "circledbg" tag before parsing it.
        Log.e("circledbg","CircleTopicsRequest "+responseString);
        CircleTopicIdListParser parser = new CircleTopicIdListParser();
        parser.onRawResponse(responseString);

        return parser;
    }

}
