package cn.dradaria.oauthsdk.response;

import cn.dradaria.oauthsdk.OAuthError;
import cn.dradaria.oauthsdk.OAuthToken;
import cn.dradaria.oauthsdk.UserInfo;

/**
 * The caller's side of an OAuth request: an error, a token or code, or user information.
 */
public interface OAuthCallBack {

    void onError(OAuthError error);

    void onSuccess(OAuthToken token);

    void onUserInfo(UserInfo userinfo);
}
