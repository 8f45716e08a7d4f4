/*
 * Requests topics from ApiUrls.recommendSubjectUrl() with no params of its own and returns them as
 * a CircleTopic list. It extends the raw ParamsRequest type and overrides parseResponse directly,
 * instead of supplying a parser through createParser.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleTopicListParser;

import java.util.List;

public class CircleTopicListRequest extends ParamsRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseTopics(response);
    }

    public CircleTopicListRequest(final ResultCallback<List<CircleTopic>> callback) {
        super(ApiUrls.recommendSubjectUrl(), callback);
        applyParams();
    }

    /**
     * 对圈子中的话题进行解析。
     */
    protected List<CircleTopic> parseTopics(final String response) {
        // A fresh CircleTopicListParser is built for each response, so earlier replies leave
        // nothing behind.
        CircleTopicListParser parser = new CircleTopicListParser();
        parser.onRawResponse(response);
        return parser.getTopics();
    }
}
