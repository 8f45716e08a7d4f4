package cn.dradaria.oauthsdk.response;

import cn.dradaria.oauthsdk.OAuthToken;

/**
 * Callback of the user info queries, which report only an error or the user information.
 */
public abstract class OAuthUseInfoCallBack implements OAuthCallBack {

    @Override
    public void onSuccess(OAuthToken token) {
    }
}
