/*
 * Builds a paged request for the feeds of one circle and turns the reply into a list of Feed
 * objects. The constructor fixes the URL and form parameters, including the stored app token read
 * at that moment. parseResponse passes the raw text to a new FeedListParser.
 */
package cn.dradaria.neoshare.network;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import java.util.List;

public class CircleFeedsRequest extends ApiRequest {
    /**
     * Resolved once when the class loads, so every instance posts to the same URL.
     */
    private static final String circleFeedsUrl = ApiUrls.postByCircleUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseFeeds(response);
    }

    public CircleFeedsRequest(String circleId, String sinceId, int pageSize,
                              ResultCallback<List<Feed>> callback) {
        super(circleFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        // A null or empty sinceId leaves since_id out entirely instead of sending a blank value.
        if (!TextUtils.isEmpty(sinceId)) {
            params.put("since_id", sinceId);
        }
        params.put("page_size", pageSize);

        setParams(params);
    }

    protected List<Feed> parseFeeds(String response) {
        final FeedListParser parser = new FeedListParser("");
        parser.onRawResponse(response);

        return parser.getFeeds();
    }
}
