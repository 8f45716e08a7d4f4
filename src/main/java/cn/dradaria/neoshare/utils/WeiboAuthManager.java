/*
 * Keeps one process-wide Weibo session. The singleton loads the saved token, expiry and uid from
 * AccountPrefs when it is created. authorize either reuses that token or runs an SSO login, and
 * share posts a status with whatever token is current. A successful login replaces accessToken and
 * persists it, so later share calls use it. Callbacks wait in fields until the SDK replies, so
 * only one authorize or share is tracked at a time.
 */
package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.os.Bundle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo2;
import cn.dradaria.neoshare.profile.view.AccountBindActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.WeiboCallbacks.AuthCallback;
import cn.dradaria.neoshare.utils.WeiboCallbacks.ShareCallback;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class WeiboAuthManager {
    private WeiboStatusApi statusApi;
    /**
     * Current session; loaded from preferences in the constructor and replaced on each successful
     * SSO login.
     */
    private Oauth2AccessToken accessToken;
    private AuthInfo authInfo;
    /**
     * Handler for the SSO login in progress; null until authorize takes the SSO branch and again
     * after WeiboAuthCallback finishes. All three getters return this same field.
     */
    private SsoHandler ssoHandler;
    private ShareCallback shareCallback;
    private AuthCallback authCallback;
    private String picUrl;
    private String text;

    /**
     * Shared by both posting calls in share. It reports to whichever shareCallback is stored when
     * the reply arrives and null-checks it, because the auth callback may have cleared it.
     */
    private RequestListener requestListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            if (shareCallback != null) {
                shareCallback.onSuccess();
            }

        }

        @Override
        public void onWeiboException(WeiboException e2) {
            LogUtil2.logErrorTag("jdoe", "WeiboException e2 = " + e2.getMessage());
            if (shareCallback != null) {
                shareCallback.onFailure();
            }
        }
    };

    /**
     * Reads the three saved values through the application context, so no Activity is needed to
     * create the instance.
     */
    protected WeiboAuthManager() {
        if (accessToken == null) {
            accessToken = new Oauth2AccessToken();
            accessToken.setToken(AccountPrefs.getWeiboAccessToken(XApplication.getContext()));

            accessToken.setExpiresIn(AccountPrefs.getWeiboAccessExpire(XApplication.getContext()));

            accessToken.setUid(AccountPrefs.getWeiboUid(XApplication.getContext()));
        }
    }

    /**
     * InstanceHolder is initialised on the first call here, and class initialisation runs once, so
     * every caller shares one instance.
     */
    public static WeiboAuthManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void authorize(Activity activity, AuthCallback cb) {
        NeoLog.info("jdoe", "authorize weibo");

        this.authCallback = cb;
        // 先去登录
        if (activity instanceof AccountBindActivity || AccountPrefs.isTokenExpiring()) {
            // SSO login runs when called from AccountBindActivity or when AccountPrefs reports the
            // token as expiring. The result arrives in WeiboAuthCallback, which relies on the
            // authCallback stored above.
            authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "http://app.example/app/5",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

            ssoHandler = new SsoHandler(activity, authInfo);
            ssoHandler.authorize(new WeiboAuthCallback());
        } else {
            // Otherwise the cached token is handed back at once, with no network call and no
            // validity check; share does its own isSessionValid check.
            authCallback.onSuccess(accessToken);
        }
    }

    /**
     * cb is stored before any check, so the invalid-session path also reports through it.
     */
    public void share(ForwardInfo info, ShareCallback cb) {
        this.shareCallback = cb;
        text = info.getImageUrl();
        picUrl = info.getTitle();

        // With an invalid session no request is sent and onFailure is called at once; a valid
        // session gets a fresh WeiboStatusApi on each call.
        if(accessToken.isSessionValid()){
            statusApi = new WeiboStatusApi(accessToken);
            // A non-null text field selects postStatusWithUrl, otherwise publishStatus; both
            // report to requestListener.
            if(text != null){
                statusApi.postStatusWithUrl(picUrl, text, null, null, null, requestListener);
            }else{
                statusApi.publishStatus(picUrl, (String)null, (String)null, requestListener);
            }
        } else {
            if (shareCallback != null) {
                shareCallback.onFailure();
            }
        }

    }

    public SsoHandler getSsoHandler() {
        return ssoHandler;
    }

    public SsoHandler getAuthHandler() {
        return ssoHandler;
    }

    public SsoHandler getShareApi() {
        return ssoHandler;
    }

    /**
     * 最轻巧的单例模式实例化，不需要考虑多线程同步问题;
     */
    private static class InstanceHolder {
        private static WeiboAuthManager INSTANCE;

        static {
            INSTANCE = new WeiboAuthManager();
        }
    }

    class WeiboAuthCallback implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            NeoLog.info("jdoe", "weiboauth onComplete");
            // The parsed token replaces the in-memory one, and its uid, token and expiry time are
            // saved, so the constructor loads them on the next process start.
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            AccountInfo2 info = new AccountInfo2();
            info.uid = accessToken.getUid();
            info.accessToken = accessToken.getToken();
            info.expireTime = accessToken.getExpiresTime();
            AccountPrefs.saveWeiboAccount(XApplication.getContext(), info);
            // The callback runs before the fields are cleared, so authCallback and ssoHandler are
            // still set during onSuccess; a later authorize then starts from null state.
            authCallback.onSuccess(accessToken);
            ssoHandler = null;
            shareCallback = null;
            authCallback = null;
        }

        @Override
        public void onCancel() {
            NeoLog.info("jdoe", "weiboauth cancel");
            // Cancel and error skip saving and leave accessToken unchanged, then clear the same
            // three fields.
            authCallback.onCancel();
            ssoHandler = null;
            shareCallback = null;
            authCallback = null;
        }

        @Override
        public void onWeiboException(WeiboException e) {
            NeoLog.info("jdoe", "weiboauth exception:" + e.getMessage());
            authCallback.onError();
            ssoHandler = null;
            shareCallback = null;
            authCallback = null;
        }
    }
}
