/*
 * Base class for Weibo API calls made with an OAuth2 token. Subclasses build the parameters and
 * call sendRequest, which adds the token and runs the request asynchronously with the application
 * context.
 */
package cn.dradaria.neoshare.utils;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;

public abstract class WeiboAuthRequest {
    private static final String TAG = WeiboAuthRequest.class.getName();
    protected Oauth2AccessToken token;

    public WeiboAuthRequest(Oauth2AccessToken token) {
        this.token = token;
    }

    protected void sendRequest(String url, WeiboParameters params,
            String httpMethod, RequestListener requestListener) {
        // A null token, params or listener, or an empty url or method, only logs an error. The
        // listener is never called in that case, so the caller gets no callback.
        if ((null != this.token)
                && (!TextUtils.isEmpty(url))
                && (null != params)
                && (!TextUtils.isEmpty(httpMethod))
                && (requestListener != null))
        {
            // The token is written into the caller's own params object before the request is sent.
            params.put("access_token", this.token.getToken());
            new AsyncWeiboRunner(XApplication.getContext()).requestAsync(url, params, httpMethod, requestListener);
        } else {
            LogUtil.e(TAG, "Argument error!");
        }
    }
}
