/*
 * Searches topics by name on ApiUrls.searchSubjectUrl(), one page at a time, and returns them as a
 * CircleTopic list parsed by CircleTopicListParser.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleTopicListParser;

import java.util.List;

public class SubjectSearchRequest extends ParamsRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseTopics(response);
    }

    public SubjectSearchRequest(final String subjectName, final String pageIndex,
                                final ResultCallback<List<CircleTopic>> callback) {

        super(ApiUrls.searchSubjectUrl(), callback);

        addStringParam("subject_name", subjectName);
        // The page index arrives and is sent as a string, so the caller formats it. Nothing here
        // checks that it is numeric.
        addStringParam("page_index", pageIndex);
        applyParams();
    }

    /**
     * 搜索推荐的话题。
     */
    protected List<CircleTopic> parseTopics(final String response) {
        // A fresh parser is built for each response, and its topic list is what the callback
        // receives.
        CircleTopicListParser parser = new CircleTopicListParser();
        parser.onRawResponse(response);
        return parser.getTopics();
    }
}
