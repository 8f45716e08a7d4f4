/*
 * Sends a paged user search to whatever URL the caller passes, and parses the reply with
 * UserPageParser into an ApiResponse wrapping a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserPageParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class SearchUsersRequest extends ParamsRequest<ApiResponse<List<User>>> {
    private static final String TAG = SearchUsersRequest.class.getSimpleName();

    public SearchUsersRequest(String url, String tokenId, String userId, int pageIndex, int pageSize,
                              String content, ResultCallback<ApiResponse<List<User>>> callback) {
        super(url, callback);
        // Only the URL is logged, and the token and other parameters are kept out of the log.
        NeoLog.info(TAG, "url:" + url);
        // The token goes in as a plain token_id parameter instead of through setTokenId.
        addStringParam("token_id", tokenId);
        addStringParam("user_id", userId);
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);

        // When content is null or empty, no content key is sent at all.
        if (!TextUtils.isEmpty(content)) {
            addStringParam("content", content);
        }

        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<List<User>>> createParser() {
        return new UserPageParser();
    }
}
