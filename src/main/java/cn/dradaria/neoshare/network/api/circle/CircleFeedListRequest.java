package cn.dradaria.neoshare.network.api.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.service.parser.FeedListParser;

/**
 * Fetches one page of a circle's posts, those after the post sinceId (none: the first page), for
 * the user whose token is given; the caller gets the parser that read the reply, with its result
 * code and feeds.
 */
public class CircleFeedListRequest extends ParamsRequest<FeedListParser> {

    public CircleFeedListRequest(String tokenId, String circleId, String sinceId, int pageSize,
                                 ResultCallback<FeedListParser> callback) {
        super(ApiUrls.postByCircleUrl(), callback);
        setTokenId(tokenId);
        addStringParam("circle_id", circleId);
        addStringParam("since_id", sinceId);
        setPageSize(pageSize);
        applyParams();
    }

    @Override
    protected FeedListParser parseResponse(String response) {
        FeedListParser parser = new FeedListParser("");
        parser.onRawResponse(response);
        return parser;
    }
}
