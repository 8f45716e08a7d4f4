/*
 * Base for Weibo API callers: it keeps the OAuth token passed at construction and lets subclasses
 * send an asynchronous request with that token attached.
 */
package cn.dradaria.neoshare.login.thirdparty;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;

/**
 * Description: 微博授权，用户信息获取抽象类.
 */

public abstract class AbstractOauthLogin {

    private static final String TAG = AbstractOauthLogin.class.getName();
    protected Oauth2AccessToken token;

    public AbstractOauthLogin(Oauth2AccessToken accessToken) {
        token = accessToken;
    }

    /**
     * If the token, URL, parameters, method or listener is missing or empty, it only logs, so the
     * listener never hears back. Otherwise it adds access_token to the caller's own parameters
     * object and hands the request to the SDK's async runner.
     */
    protected void sendRequest(String url, WeiboParameters weiboParameters, String httpMethod,
                               RequestListener listener) {
        if (token == null || TextUtils.isEmpty(url) ||
                weiboParameters == null ||
                TextUtils.isEmpty(httpMethod) ||
                listener == null) {
            LogUtil.e(TAG, "Argument error!");
            return;
        }
        weiboParameters.put("access_token", token.getToken());
        AsyncWeiboRunner asyncWeiboRunner = new AsyncWeiboRunner(XApplication.getContext());
        asyncWeiboRunner.requestAsync(url, weiboParameters, httpMethod, listener);
    }
}
