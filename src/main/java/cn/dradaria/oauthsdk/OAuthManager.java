/*
 * Public entry point that checks the caller's arguments and network state, then forwards each
 * request to an OAuthManagerProxy built from the same OAuthInfo. The three authorization calls go
 * through checkParams, which throws on a missing or finishing activity and reports lost
 * connectivity to the callback instead of forwarding. The certification and web sync-login calls
 * check only the activity and, for sync login, the callback. The two user-info calls forward with
 * no checks at all.
 */
package cn.dradaria.oauthsdk;

import android.app.Activity;

import cn.dradaria.oauthsdk.response.OAuthTokenCallBack;
import cn.dradaria.oauthsdk.response.OAuthUseInfoCallBack;
import cn.dradaria.oauthsdk.response.WebSynLoginCallBack;
import cn.dradaria.oauthsdk.utils.CetificationLackingException;
import cn.dradaria.oauthsdk.utils.NetUtils;

/**
 * OAuthcode管理类
 */
public class OAuthManager implements IOAuthManager {

    /**
     * Set once in the constructor; every delegation still guards against null before forwarding.
     */
    private IOAuthManager mStub;

    public OAuthManager(OAuthInfo info) {
        mStub = new OAuthManagerProxy(info);
    }

    /**
     * 网页授权
     *
     * @param callback 回调函数
     */
    @Override
    public void webOAuthImplicitToken(OAuthTokenCallBack callback, Activity activity) {
        if (this.checkParams(callback, activity)) {
            if (mStub != null) {
                mStub.webOAuthImplicitToken(callback, activity);
            }
        }
    }

    /**
     * 网页得到code
     */
    @Override
    public void webOAuthorizationCode(OAuthTokenCallBack callback, Activity activity) {
        if (this.checkParams(callback, activity)) {
            if (mStub != null) {
                mStub.webOAuthorizationCode(callback, activity);
            }
        }
    }

    @Override
    public void ssOAuthCode(OAuthTokenCallBack callback, Activity activity) {
        if (this.checkParams(callback, activity)) {
            if (mStub != null) {
                mStub.ssOAuthCode(callback, activity);
            }
        }
    }

    @Override
    public void jumptoCertificationActivity(Activity activity) throws CetificationLackingException {
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("activity should not be null and should be running");
        }
        if (mStub != null) {
            mStub.jumptoCertificationActivity(activity);
        }
    }


    @Override
    public void appWebSynlogin(String webUrl, WebSynLoginCallBack callBack, Activity activity) {

        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("activity should not be null and should be running");
        }
        if (callBack == null) {
            throw new IllegalArgumentException("callback is null");
        }
        if (mStub != null) {
            mStub.appWebSynlogin(webUrl, callBack, activity);
        }
    }

    /**
     * Returns true only when a network is available. Without one, the callback receives a
     * network_error OAuthError synchronously and the caller skips delegation, so the callback must
     * be non-null in that case. A null or finishing activity is rejected with
     * IllegalArgumentException before any network test.
     */
    private boolean checkParams(OAuthTokenCallBack callback, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("activity should not be null and should be running");
        }
        boolean hasNet = true;
        if (!NetUtils.isNetworkAvailable(activity.getApplicationContext())) {
            OAuthError errror = new OAuthError("network_error", "no available network");
            callback.onError(errror);
            hasNet = false;
        }
        return hasNet;
    }

    /**
     * No activity, callback or network checks here; the arguments reach the proxy exactly as
     * given.
     */
    @Override
    public void getUserOpenInfo(String code, String open_id, OAuthUseInfoCallBack callback) {
        if (mStub != null) {
            mStub.getUserOpenInfo(code, open_id, callback);
        }
    }

    @Override
    public void getUserInfo(String code, String openid, OAuthUseInfoCallBack callback) {
        if (mStub != null) {
            mStub.getUserInfo(code, openid, callback);
        }
    }
}
