/*
 * Looks up topics for a string of ids without a token. It reuses ActiveTopicList, so the callback
 * gets the same ActiveTopic list shape as the active topic feed.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.topic.ActiveTopicList;

import java.util.List;

public class TopicsByIdsRequest extends ParamsRequest<List<ActiveTopic>> {

    public TopicsByIdsRequest(String ids, ResultCallback<List<ActiveTopic>> listener) {
        super(ApiUrls.subjectStatusUrl, listener);
        // The ids value is sent as a single string, and any joining of several ids is left to the
        // caller.
        addStringParam("ids", ids);

        applyParams();
    }

    @Override
    protected ResultParser<List<ActiveTopic>> createParser() {
        return new ActiveTopicList();
    }
}
