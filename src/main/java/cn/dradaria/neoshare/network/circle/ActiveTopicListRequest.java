/*
 * Requests topics from ApiUrls.officialSubjectListUrl() with a fixed type parameter and turns the
 * raw reply into FetchedActiveTopic objects. The base ApiRequest calls parseResponse, which hands
 * the string to parseTopics, and the callback receives the parser's topic list.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.circle.parser.ActiveTopicListParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class ActiveTopicListRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseTopics(response);
    }

    public ActiveTopicListRequest(final ResultCallback<List<FetchedActiveTopic>> callback) {
        super(ApiUrls.officialSubjectListUrl(), callback);

        RequestParams params = new RequestParams();
        // The type is fixed at 3 for every instance, and callers have no way to change it.
        params.put("type", 3);
        setParams(params);
    }

    protected List<FetchedActiveTopic> parseTopics(final String response) {
        // A new parser is built for each response, so no parse state carries over from one reply
        // to the next.
        ActiveTopicListParser parser = new ActiveTopicListParser();
        parser.onRawResponse(response);
        return parser.getTopics();
    }
}
