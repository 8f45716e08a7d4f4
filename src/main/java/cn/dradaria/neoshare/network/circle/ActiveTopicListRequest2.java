/*
 * Builds a paged request for active topics, and ActiveTopicList parses the reply into a list of
 * ActiveTopic. The optional filters are added to the ParamsRequest params first, and applyParams()
 * runs last in the constructor. No token is set on this request.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.topic.ActiveTopicList;

import java.util.List;

public class ActiveTopicListRequest2 extends ParamsRequest<List<ActiveTopic>> {

    public ActiveTopicListRequest2(long lastCreateTime, String tagId, ResultCallback<List<ActiveTopic>> listener) {
        super(ApiUrls.officialActiveSubjectsUrl, listener);
        // -1 marks the first page, so since_time is sent only for any other value, such as the
        // create time of the last topic on the previous page.
        if (lastCreateTime != -1) {
            addLongParam("since_time", lastCreateTime);
        }

        // A null tagId leaves subject_id out, so the list is not narrowed to one subject.
        if (tagId != null) {
            addStringParam("subject_id", tagId);
        }

        applyParams();
    }

    @Override
    protected ResultParser<List<ActiveTopic>> createParser() {
        return new ActiveTopicList();
    }
}
