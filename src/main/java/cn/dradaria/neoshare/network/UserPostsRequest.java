/*
 * Requests one user's posts from the URL given by ApiUrls.favoritesUrl(), paged by index, and
 * parses them into SimplePost objects with LabelPostsParser. Unlike UserFeedsRequest it sends no
 * token and uses a different parser, though the other parameters match.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.LabelPostsParser;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class UserPostsRequest extends ApiRequest {
    private static final String userPostsUrl = ApiUrls.favoritesUrl();

    @Override
    protected Object parseResponse(String response) {
        return parsePosts(response);
    }

    public UserPostsRequest(String userId, int pageIndex, int pageSize,
                            ResultCallback<List<SimplePost>> callback) {
        super(userPostsUrl, callback);

        final RequestParams params = new RequestParams();
        // Only user_id, page_index and page_size are sent, each exactly as passed in.
        params.put("user_id", userId);
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);

        setParams(params);
    }

    protected List<SimplePost> parsePosts(String response) {
        final LabelPostsParser parser = new LabelPostsParser();
        parser.onRawResponse(response);

        return parser.getPosts();
    }
}
