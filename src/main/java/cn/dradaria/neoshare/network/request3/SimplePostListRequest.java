/*
 * Requests one page of a user's posts from favoritesUrl(), authenticating with the stored token
 * id. PostListParser turns the reply into a List of SimplePost.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.PostListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class SimplePostListRequest extends ParamsRequest<List<SimplePost>> {

    public SimplePostListRequest(String userId, int pageIndex, int pageSize, ResultCallback<List<SimplePost>> callback) {
        super(ApiUrls.favoritesUrl(), callback);
        // The token is read from AccountPrefs when the request is built, before any parameters are
        // added.
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("user_id", userId);
        // pageIndex and pageSize are sent as given, with no defaults and no -1 handling.
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        applyParams();
    }

    @Override
    protected ResultParser<List<SimplePost>> createParser() {
        return new PostListParser();
    }
}
