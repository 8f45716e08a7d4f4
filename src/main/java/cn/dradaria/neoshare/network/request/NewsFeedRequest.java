/*
 * Loads a page of feeds from the follow post endpoint with caller-built parameters and parses the
 * reply into Feed objects marked with the NEWS remark.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import java.util.List;

public class NewsFeedRequest extends ApiRequest<List<Feed>> {
    @Override
    protected List<Feed> parseResponse(String response) {
        return parseFeeds(response);
    }


    public NewsFeedRequest(RequestParams params,
            ResultCallback<List<Feed>> callback) {
        super(ApiUrls.followPostUrl(), callback);
        // With null params no parameters are set on the request.
        if (null != params) {
            setParams(params);
        }
    }


    protected List<Feed> parseFeeds(String response) {
        final FeedListParser feedsParser = new FeedListParser(Feed.Remark.NEWS.name());
        feedsParser.onRawResponse(response);
        // The feeds are returned whatever the reply code was; no code check is made here.
        return feedsParser.getFeeds();
    }
}
