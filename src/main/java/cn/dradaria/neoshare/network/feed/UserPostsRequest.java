/*
 * Pages through one user's post history. The token, user_id, an optional threshold_id cursor and
 * page_size go to the history URL, and PostListParser builds the SimplePost list.
 */
package cn.dradaria.neoshare.network.feed;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser.PostListParser;

import java.util.List;

public class UserPostsRequest extends ParamsRequest<List<SimplePost>> {

    public UserPostsRequest(String token, String userId, String lastId, int numPerPage,
            ResultCallback<List<SimplePost>> callback) {
        super(ApiUrls.historyPhotoUrl(), callback);
        setTokenId(token);
        addStringParam("user_id", userId);
        // A null or empty lastId leaves out threshold_id, so a call without a last id sends no
        // cursor.
        if (!TextUtils.isEmpty(lastId)) {
            addStringParam("threshold_id", lastId);
        }
        // String concatenation turns, e.g., 12 into "12".
        addStringParam("page_size", "" + numPerPage);
        applyParams();
    }

    @Override
    protected ResultParser<List<SimplePost>> createParser() {
        return new PostListParser();
    }
}
