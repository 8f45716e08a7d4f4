/*
 * Requests a page of a user's authorized posts with the stored app token, and parses the reply
 * into SimplePost items with SimplePostListParser.
 */
package cn.dradaria.neoshare.network.feed;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.SimplePostListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class GetUserPostsRequest extends ParamsRequest<List<SimplePost>> {

    public GetUserPostsRequest(String userId, String since_id, int page_size, ResultCallback<List<SimplePost>> callback) {
        super(ApiUrls.authPostsListUrl(), callback);

        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("user_id", userId);
        // When since_id is null or empty, it is left out entirely instead of being sent as a blank
        // value.
        if (!TextUtils.isEmpty(since_id)) {
            addStringParam("since_id", since_id);
        }
        // page_size goes out as a string parameter rather than through addIntParam, so for example
        // 20 becomes "20".
        addStringParam("page_size", String.valueOf(page_size));

        applyParams();
    }

    @Override
    protected ResultParser<List<SimplePost>> createParser() {
        return new SimplePostListParser();
    }

}
