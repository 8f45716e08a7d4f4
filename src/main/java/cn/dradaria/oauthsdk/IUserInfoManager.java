package cn.dradaria.oauthsdk;

import cn.dradaria.oauthsdk.response.OAuthUseInfoCallBack;

/**
 * User information queries with a client id and an access token.
 */
public interface IUserInfoManager {

    void getUserOpenInfo(String clientId, String token, OAuthUseInfoCallBack callback);

    void getUserInfo(String clientId, String token, OAuthUseInfoCallBack callback);
}
