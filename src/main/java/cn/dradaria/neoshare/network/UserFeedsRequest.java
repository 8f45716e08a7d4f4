/*
 * Requests one user's posts from the URL given by ApiUrls.collectionsUrl(), paged by index, with
 * the stored app token attached. The reply is parsed into SimplePost objects with
 * HorizontalWallFeedParser. The token is read once, when the request is built.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser2.HorizontalWallFeedParser;

import java.util.List;

public class UserFeedsRequest extends ApiRequest {
    private static final String userFeedsUrl = ApiUrls.collectionsUrl();

    @Override
    protected Object parseResponse(String response) {
        return parsePosts(response);
    }

    public UserFeedsRequest(String userId, int pageIndex, int pageSize,
                            ResultCallback<List<SimplePost>> callback) {
        super(userFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // userId is sent as given; page_index and page_size both come from the caller.
        params.put("user_id", userId);
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);

        setParams(params);
    }

    protected List<SimplePost> parsePosts(String response) {
        // A new parser is made for each reply, so nothing carries over between responses.
        final HorizontalWallFeedParser parser = new HorizontalWallFeedParser();
        parser.onRawResponse(response);

        return parser.getPosts();
    }
}
