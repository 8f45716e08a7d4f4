/*
 * Builds a parameterized request to the auth-posts URL carrying the token, user id, optional ids
 * and the auth_all flag. Its response is read by a new AuthorizePhotoParser into an
 * ApiResponse<AuthorizePhotoInfo>.
 */
package cn.dradaria.neoshare.network.parser4;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class AuthorizePhotoRequest extends ParamsRequest<ApiResponse<AuthorizePhotoInfo>> {
    public AuthorizePhotoRequest(String userId, String ids, int auth_all,ResultCallback<ApiResponse<AuthorizePhotoInfo>> callback) {
        super(ApiUrls.authPostsUrl(), callback);
        // The token is read from the account preferences of the application context when the
        // request is constructed, not when it is sent.
        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("user_id", userId);
        // TextUtils.isEmpty is true for both null and "", so either one leaves the "ids" parameter
        // out instead of sending it blank.
        if (!TextUtils.isEmpty(ids)){
            addStringParam("ids", ids);
        }
        addIntParam("auth_all", auth_all);
        // Runs only after every parameter above has been added.
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<AuthorizePhotoInfo>> createParser() {
        return new AuthorizePhotoParser();
    }
}
