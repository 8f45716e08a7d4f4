/*
 * Builds a paged request for contest award posts under a tag and turns the response into a list of
 * ContestAward through ContestAwardListParser.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.network.contest.ContestAwardListParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

/**
 * Fetches one page of award posts for a tag, of one inner group (of every group for -1).
 */
public class ContestAwardRequest extends ApiRequest {


    public ContestAwardRequest(int tagId, int innerGroupId, int pageIndex, int pageSize,
                               ResultCallback<List<ContestAward>> callback) {
        super(ApiUrls.awardPostByTagUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        // Only the exact value -1 omits the group filter; any other number, including 0 or -2, is
        // sent as internal_group_id.
        if (-1 != innerGroupId) {
            params.put("internal_group_id", innerGroupId);
        }
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseAwards(content);
    }

    /**
     * A new parser is used for each response, and its award list is returned directly.
     */
    protected List<ContestAward> parseAwards(String response) {
        ContestAwardListParser parser = new ContestAwardListParser();
        parser.onRawResponse(response);
        return parser.getAwards();
    }
}
