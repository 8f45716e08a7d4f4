/*
 * Runs Weibo login in two steps and reports to the Handler passed to authorize. WeiboAuthManager
 * runs the OAuth flow; on a valid session the handler gets code 6, the uid, token and expiry are
 * kept in public fields, and WeiboFriendFetcher requests the user's profile. requestListener then
 * copies those fields, with the profile's names and picture URL, into accessInfo and sends it as
 * code 1. The hosting activity must route its results to onActivityResult so the SSO handler can
 * finish.
 */
package cn.dradaria.neoshare.login.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.login.ThirdPartyLogin;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboLogin extends ThirdPartyLogin {
    private String logTag = "dev_one";
    private WeiboFriendFetcher weiboApi;
    private Handler handler3;
    /**
     * Reused for every login made by this object; its type is fixed at construction.
     */
    private AccessInfo accessInfo = new AccessInfo();
    private Oauth2AccessToken token;

    /**
     * Filled in stages: uid, accessToken and expireTime in onSuccess, the names and avatar in
     * requestListener, before accessInfo is built from all of them.
     */
    public String uid;
    public String accessToken;
    public long expireTime;
    public String userName;
    public String nickname;
    public String avatarUrl;
    private RequestListener requestListener = new RequestListener() {
        @Override
        public void onComplete(String s) {
            LogUtil2.logInfoTag(logTag, "user:" + s);
            // An empty body sends nothing, and a body that is not JSON is only printed.
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject user = new JSONObject(s);
                    // Missing keys become empty strings, not null.
                    userName = user.optString("name", "");
                    nickname = user.optString("screen_name", "");
                    avatarUrl = user.optString("profile_image_url", "");

                    accessInfo.setOpenid(uid);
                    accessInfo.setAccessToken(accessToken);
                    accessInfo.setExpireIn(expireTime);
                    accessInfo.setNickname(nickname);
                    accessInfo.setUsername(userName);
                    accessInfo.setUserImageUrl(avatarUrl);

                    Message msg = handler3.obtainMessage(1);
                    msg.obj = accessInfo;
                    handler3.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil2.logInfoTag(logTag, "onWeiboException:" + e);
            Message msg = handler3.obtainMessage();
            msg.what = 1;
            handler3.sendMessage(msg);
        }
    };

    public SinaWeiboLogin() {
        accessInfo.setType("sina_weibo");
        LogUtil2.logErrorTag(logTag, "WeiboLogin");

    }

    @Override
    protected void authorize(final Activity activity, Handler handler) {
        handler3 = handler;

        WeiboAuthManager.getInstance().authorize(activity, new WeiboCallbacks.AuthCallback() {

            @Override
            public void onSuccess(Oauth2AccessToken oauthToken) {
                token = oauthToken;
                // An invalid session stops here, and the handler gets no message.
                if (token.isSessionValid()) {
                    handler3.sendEmptyMessage(6);
                    LogUtil2.logInfoTag(logTag, token.getUid());
                    LogUtil2.logInfoTag(logTag,
                            "" + token.getExpiresTime());

                    uid = token.getUid();
                    accessToken = token.getToken();
                    expireTime = token.getExpiresTime();
                    LogUtil2.logErrorTag(logTag, "weibo expireIn "
                            + expireTime);
                    weiboApi = new WeiboFriendFetcher(token);
                    // The uid arrives as a string and must parse as a long, or parseLong throws
                    // inside this callback.
                    weiboApi.getUserInfo(
                            Long.parseLong(token.getUid()),
                            requestListener);
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onCancel() {

            }
        });
        LogUtil2.logErrorTag(logTag, "authorize");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards only while the manager holds an SSO handler; otherwise the result is dropped
        // here.
        if (WeiboAuthManager.getInstance() != null
                && WeiboAuthManager.getInstance().getSsoHandler() != null) {
            WeiboAuthManager.getInstance().getSsoHandler()
                    .authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
