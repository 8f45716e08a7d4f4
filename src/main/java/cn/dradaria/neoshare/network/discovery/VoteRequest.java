/*
 * Requests a page of vote data for a tag, optionally limited to one internal group, and returns
 * the VoteChildrenParser after it has consumed the response.
 */
package cn.dradaria.neoshare.network.discovery;

import android.util.Log;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.contest.VoteChildrenParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class VoteRequest extends ApiRequest {

    public VoteRequest(int tagId, int internalGroupId, int pageIndex, int pageSize, ResultCallback<VoteChildrenParser> callback) {
        super(ApiUrls.voteByTagUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        // Unlike ContestAwardRequest, which drops the filter only for -1, here 0 and every
        // negative id omit internal_group_id.
        if (internalGroupId>0) {
            params.put("internal_group_id", internalGroupId);
        }
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseVote(content);
    }


    protected VoteChildrenParser parseVote(String response) {
        // The full body is logged at error level under the "votelog" tag before parsing.
        Log.e("votelog", "vote parser " + response);
        VoteChildrenParser parser = new VoteChildrenParser();
        parser.onRawResponse(response);
        return parser;
    }
}
