/*
 * Fetches one user's details. The caller's token and the target id, sent as "dest_user_id", go to
 * the user-detail URL, and UserDetailParser turns the reply into the User given to the callback.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserDetailParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class UserProfileRequest extends ParamsRequest<User> {

    public UserProfileRequest(String token, String userId,
            ResultCallback<User> callback) {
        super(ApiUrls.userDetailUrl(), callback);
        setTokenId(token);
        // The target id uses this key, not the "user_id" key used by the other requests here.
        addStringParam("dest_user_id", userId);
        applyParams();
    }
 
    @Override
    protected ResultParser<User> createParser() {
        return new UserDetailParser();
    }
}
