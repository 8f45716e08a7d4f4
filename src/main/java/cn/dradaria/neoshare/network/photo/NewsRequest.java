/*
 * Loads a single news post. The stored token id and the post id go out as form fields, and
 * parseResultMap runs FeedParser over the reply to build a code/data map.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedParser;

import java.util.HashMap;
import java.util.Map;

public class NewsRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String responseString) {
        return parseResultMap(responseString);
    }

    public NewsRequest(String postId, ResultCallback callback) {
        super(ApiUrls.newsUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("post_id", postId);
        setParams(params);
    }

    protected Map<String, Object> parseResultMap(String responseString) {
        Map<String, Object> results = new HashMap<String, Object>();

        // The parser is built with the name of the Feed.Remark.NEWS constant, which is the string
        // "NEWS".
        FeedParser feedParser = new FeedParser(Feed.Remark.NEWS.name());
        feedParser.onRawResponse(responseString);

        // Error code 1 puts "code" "1" and the parsed Feed under "data". Any other code goes under
        // "code" as a String, with no data.
        if (feedParser.getErrorCode() == 1) {
            results.put("code", String.valueOf(1));
            results.put("data", feedParser.getFeed());
        } else {
            results.put("code", String.valueOf(feedParser.getErrorCode()));
        }
        return results;
    }
}
