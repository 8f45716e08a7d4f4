/*
 * Fetches the newest feed cards ten at a time and parses them into Feed objects with the NEWS
 * remark. No token is attached, unlike the circle and recommend requests.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import java.util.List;

public class NewsFeedsRequest extends ApiRequest {
    private static final String newsFeedsUrl = ApiUrls.newPostCardsUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseFeeds(response);
    }

    public NewsFeedsRequest(int sinceId, ResultCallback<List<Feed>> callback) {
        super(newsFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("page_size", 10);
        // -1 means no cursor, so since_id is left out; any other value, for example 120, is sent
        // as since_id=120.
        if (-1 != sinceId) {
            params.put("since_id", sinceId);
        }

        setParams(params);
    }

    protected List<Feed> parseFeeds(String response) {
        final FeedListParser parser = new FeedListParser(Feed.Remark.NEWS.name());
        parser.onRawResponse(response);

        return parser.getFeeds();
    }
}
