package cn.dradaria.oauthsdk.response;

import cn.dradaria.oauthsdk.UserInfo;

/**
 * Callback of the token and code flows, which report only an error or a token.
 */
public abstract class OAuthTokenCallBack implements OAuthCallBack {

    @Override
    public void onUserInfo(UserInfo userinfo) {
    }
}
