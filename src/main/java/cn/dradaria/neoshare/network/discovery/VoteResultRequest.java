/*
 * Requests vote results for one photo within a tag and returns a VoteStatisticsParser built for
 * that photo after it has read the response.
 */
package cn.dradaria.neoshare.network.discovery;

import android.util.Log;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.contest.VoteStatisticsParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class VoteResultRequest extends ApiRequest {
    /**
     * Kept from the constructor because the parser, created only at parse time, needs the photo id
     * as well as the request parameters.
     */
    private int photoId;

    public VoteResultRequest(int tagId, int photoId, ResultCallback<VoteStatisticsParser> callback) {
        super(ApiUrls.megagameVoteUrl(), callback);
        this.photoId = photoId;
        RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        params.put("photo_id", photoId);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseVoteResult(content);
    }

    protected VoteStatisticsParser parseVoteResult(String response) {
        VoteStatisticsParser parser = new VoteStatisticsParser(photoId);
        parser.onRawResponse(response);
        Log.d("votelog", "VoteResultParser" + response);
        return parser;
    }
}
