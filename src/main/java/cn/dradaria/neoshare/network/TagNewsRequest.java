/*
 * Fetches feed cards for the same fixed tag id as the other tag requests, ten per page, and parses
 * them as NEWS Feed objects. No token is attached.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import java.util.List;

public class TagNewsRequest extends ApiRequest {
    /**
     * Static, so the URL is read from ApiUrls once for all instances.
     */
    private static final String tagNewsUrl   = ApiUrls.mettlePostCardsByJoinDateUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseFeeds(response);
    }

    public TagNewsRequest(int sinceId, ResultCallback<List<Feed>> callback) {
        super(tagNewsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("tag_id", 5694);
        params.put("page_size", 10);
        // With sinceId -1 only tag_id and page_size are sent; sinceId 300, for example, also sends
        // since_id=300.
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
