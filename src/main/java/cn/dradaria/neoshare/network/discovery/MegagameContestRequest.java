/*
 * Fetches one megagame's details by megagame_id and packages the parser's error code, message and
 * Contest together into an ApiResponse, so failure details travel with the contest.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.network.contest.ContestDetailParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class MegagameContestRequest extends ApiRequest {
    public MegagameContestRequest(int megagameId, ResultCallback<ApiResponse<Contest>> callback) {
        super(ApiUrls.megagameDetailUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("megagame_id", megagameId);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseContest(content);
    }

    protected ApiResponse<Contest> parseContest(String response) {
        ContestDetailParser parser = new ContestDetailParser();
        parser.onRawResponse(response);
        // All three values come from the same parser after onRawResponse, and the contest is
        // passed whatever the error code is.
        return ApiResponse.of(parser.getErrorCode(), parser.getMessage(), parser.getContest());
    }
}
