/*
 * Searches users by nickname one page at a time with the given token, and parses the reply with
 * FollowerListParser into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.FollowerListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class SearchUsersByNicknameRequest extends ParamsRequest<List<User>> {

    public SearchUsersByNicknameRequest(String tokenId, String nickName, int pageIndex, int pageSize,
            ResultCallback<List<User>> callback) {
        super(ApiUrls.searchUserByNicknameUrl(), callback);

        setTokenId(tokenId);
        addStringParam("nick_name", nickName);
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        // need_relation is always 1 here, and callers have no way to change it.
        addIntParam("need_relation", 1);

        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new FollowerListParser();
    }

}
