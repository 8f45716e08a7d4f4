/*
 * Listener interfaces that receive the results of the share and authorization flows in
 * WeiboAuthManager.
 */
package cn.dradaria.neoshare.utils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class WeiboCallbacks {
    public interface ShareCallback {
        void onSuccess();
        void onFailure();
    }
    public interface AuthCallback {
        void onSuccess(Oauth2AccessToken accesstoken);
        void onCancel();
        void onError();
    }
}
