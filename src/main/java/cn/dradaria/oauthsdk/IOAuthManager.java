package cn.dradaria.oauthsdk;

import android.app.Activity;

import cn.dradaria.oauthsdk.response.OAuthTokenCallBack;
import cn.dradaria.oauthsdk.response.WebSynLoginCallBack;
import cn.dradaria.oauthsdk.utils.CetificationLackingException;

/**
 * The OAuth flows: implicit token and authorization code in the web page, the code from the
 * account app's service, certification, web sync login and the user info queries.
 */
public interface IOAuthManager extends IUserInfoManager {

    void webOAuthImplicitToken(OAuthTokenCallBack callback, Activity activity);

    void webOAuthorizationCode(OAuthTokenCallBack callback, Activity activity);

    void ssOAuthCode(OAuthTokenCallBack callback, Activity activity);

    void jumptoCertificationActivity(Activity activity) throws CetificationLackingException;

    void appWebSynlogin(String webUrl, WebSynLoginCallBack callBack, Activity activity);
}
