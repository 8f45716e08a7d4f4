/*
 * Fetches the first page of up to 50 special follows for a user and parses the reply with
 * FollowerListParser into a list of User. The token comes from AccountPrefs rather than from the
 * caller.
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

public class GetSpecialFollowersRequest extends ParamsRequest<List<User>> {

    public GetSpecialFollowersRequest(String userId,
                                      ResultCallback<List<User>> callback) {
        super(ApiUrls.mySpecialFollowUrl(), callback);

        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));

        addStringParam("user_id", userId);
        // Paging is fixed at page 1 with size 50, so entries beyond the first 50 are never
        // requested.
        addIntParam("page_index", 1);
        addIntParam("page_size", 50);
        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new FollowerListParser();
    }
}
