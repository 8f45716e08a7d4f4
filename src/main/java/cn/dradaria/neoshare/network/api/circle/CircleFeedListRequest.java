package cn.dradaria.neoshare.network.api.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.service.parser.FeedListParser;

/**
 * Fetches one page of a circle's posts in the given sort order for the user whose token is given;
 * the caller gets the parser that read the reply, with its result code and feeds.
 */
public class CircleFeedListRequest extends ParamsRequest<FeedListParser> {

    public CircleFeedListRequest(String circleId, String uid, String sortType, int pageSize,
                                 ResultCallback<FeedListParser> callback) {
        super(ApiUrls.postByCircleUrl(), callback);
        setTokenId(uid);
        addStringParam("circle_id", circleId);
        addStringParam("sort_type", sortType);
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
