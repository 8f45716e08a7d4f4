/*
 * Searches a user's follows for the given content one page at a time, with the stored app token,
 * and parses the matches with FollowerListParser into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.FollowerListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class SearchFriendsRequest extends ParamsRequest<List<User>> {

    public SearchFriendsRequest(String userId, int pageIndex, int pageSize,
                                String content, ResultCallback<List<User>> callback) {
        super(ApiUrls.searchMyFollowUrl(), callback);
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));

        addStringParam("user_id", userId);
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        // content is always added, whatever it holds, unlike SearchUsersRequest, which leaves out
        // an empty content.
        addStringParam("content", content);
        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new FollowerListParser();
    }

}
