/*
 * Sends the stored token id and a post id as "token_id" and "post_id" to
 * ApiUrls.favoriteUserUrl(), and hands the parsed outcome back through parseResponse.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedFavoritesParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the users who like a post and their total. The reply is parsed with FeedFavoritesParser
 * into a code/data map.
 */
public class PostDeleteRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String responseString) {
        return parseResultMap(responseString);
    }

    /**
     * The callback is untyped; parseResponse returns a Map<String, Object>.
     */
    public PostDeleteRequest(String postId, ResultCallback callback) {
        super(ApiUrls.favoriteUserUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("post_id", postId);
        setParams(params);
    }

    protected Map<String, Object> parseResultMap(String responseString) {
        Map<String, Object> results = new HashMap<String, Object>();

        // A new parser is made for each response, so no state carries over between calls.
        FeedFavoritesParser feedParser = new FeedFavoritesParser();
        feedParser.onRawResponse(responseString);

        // Error code 1 yields "code" "1" with getValues() under "data". Any other code is put
        // under "code" as a String, and no data is set.
        if (feedParser.getErrorCode() == 1) {
            results.put("code", String.valueOf(1));
            results.put("data", feedParser.getValues());
        } else {
            results.put("code", String.valueOf(feedParser.getErrorCode()));
        }
        return results;
    }
}
