/*
 * Fetches one post by id with the stored app token and parses the reply into a single Feed. The
 * callback is a raw ResultCallback, so its result type is not checked at compile time.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class FeedDetailRequest extends ApiRequest {
    private static final String feedDetailUrl = ApiUrls.postExtendUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseFeed(response);
    }


    public FeedDetailRequest(String postId, ResultCallback callback) {
        super(feedDetailUrl, callback);
        // Logs every construction at info level under a fixed tag.
        NeoLog.i("GetFeedDetailRequest", "GetFeedDetailRequest");

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("post_id", postId);

        setParams(params);
    }

    protected Feed parseFeed(String response) {
        // The parser is tagged with the NEWS remark name, the same one the feed-list requests use.
        // A new parser is made for every reply.
        final FeedParser parser = new FeedParser(Feed.Remark.NEWS.name());
        parser.onRawResponse(response);

        return parser.getFeed();
    }
}
