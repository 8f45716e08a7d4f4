/*
 * Fetches award publicity entries for a subject, paged by index and size. AwardFeedListParser
 * turns them into a list of CircleTopicAwardFeed.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicAwardFeed;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.circle.parser.AwardFeedListParser;

import java.util.List;

public class SubjectAwardFeedRequest extends ParamsRequest<List<CircleTopicAwardFeed>> {

    /**
     * The URL is built once at class initialization from ApiConfig.getApiUrl().
     */
    private static final String awardUrl =
            ApiConfig.getApiUrl() + "circle/subject/get_subject_award_publicity.action";

    public SubjectAwardFeedRequest(String subject, int index, int size,
                                   ResultCallback<List<CircleTopicAwardFeed>> listener) {
        super(awardUrl, listener);
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("subject_id", subject);
        // Paging here is by page number, not by cursor: the caller moves from index n to n+1 while
        // keeping the same size.
        addIntParam("page_index", index);
        addIntParam("page_size", size);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleTopicAwardFeed>> createParser() {
        return new AwardFeedListParser();
    }
}
