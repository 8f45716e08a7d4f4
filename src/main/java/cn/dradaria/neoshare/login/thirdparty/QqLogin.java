/*
 * Runs QQ login in two steps through the Tencent SDK and reports to the Handler passed to
 * authorize. authorize creates the Tencent client and starts login, and the hosting activity must
 * pass its result to handleActivityResult, which feeds uiListener. On the login reply,
 * saveLoginData copies openid, token and expiry into accessInfo, the handler gets code 6, and
 * requestUserInfo fetches the profile. When that reply has ret 0, the filled AccessInfo is sent as
 * code 1; loginStep tells uiListener which step a reply belongs to.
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

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqLogin extends ThirdPartyLogin {
    private String logTag = "QQLogin";
    private Tencent tencent;
    private Activity activity;
    private Handler handler2;
    /**
     * authorize sets this to "login" and requestUserInfo to "getUserInfo"; only "login" makes
     * uiListener.onComplete do anything.
     */
    private String loginStep = "";
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onError(UiError uiError) {
            LogUtil2.logInfoTag(logTag, "onError");
            // Error sends code 8 and cancel sends code 7, whatever the current step.
            handler2.sendEmptyMessage(8);
        }

        @Override
        public void onComplete(Object obj) {
            LogUtil2.logInfoTag(logTag, "onComplete=" + loginStep);

            if ("login".equals(loginStep)) {
                // A null reply is ignored, and the handler then gets no message.
                if (obj != null) {
                    JSONObject jb = (JSONObject) obj;
                    saveLoginData(jb);

                    handler2.sendEmptyMessage(6);
                    requestUserInfo();
                }
            } else if ("getUserInfo".equals(loginStep)) {

            }
        }

        @Override
        public void onCancel() {
            LogUtil2.logInfoTag(logTag, "onCancel");
            handler2.sendEmptyMessage(7);
        }
    };
    /**
     * One instance per QqLogin, changed by both steps; this same object is what goes to the
     * handler.
     */
    private AccessInfo accessInfo = new AccessInfo();

    public QqLogin() {
        accessInfo.setType("qq");
        LogUtil2.logErrorTag(logTag, "QQLogin");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // stub.
    }

    public void handleActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        LogUtil2.logErrorTag(logTag, "QQLogin handleResult = "
                + resultCode);
        // Hands the result to uiListener, which reads loginStep to pick the step; tencent is the
        // client that authorize created.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        tencent.releaseResource();
    }

    @Override
    protected void authorize(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler2 = handler;
        // Each authorize call makes a new client; login only starts if the SDK returns one.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity
                .getApplicationContext());
        if (tencent != null) {
            loginStep = "login";
            tencent
                    .login(this.activity, "all", uiListener);
        }
    }

    private void saveLoginData(JSONObject jb) {
        try {
            String openId = jb.optString("openid");
            String accessToken = jb.optString("access_token");
            String expireIn = jb.optString("expires_in");
            // All three values must be present, or nothing is stored, though the flow still goes
            // on to requestUserInfo. If expires_in is not a number, parseLong throws after the
            // token is stored and the catch swallows it. Example: "7200" stores the current time
            // plus 7,200,000 ms.
            if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)
                    && !TextUtils.isEmpty(expireIn)) {
                // Giving openid and token to the client lets getQQToken in requestUserInfo carry
                // them.
                tencent.setOpenId(openId);
                tencent.setAccessToken(accessToken, expireIn);
                accessInfo.setAccessToken(accessToken);
                // expires_in is in seconds from now; the token's expiry is kept as a time.
                accessInfo.setExpireIn(System.currentTimeMillis() + Long.parseLong(expireIn) * 1000);
                accessInfo.setOpenid(openId);
            }
        } catch (Exception e) {
        }
    }

    private void requestUserInfo() {
        loginStep = "getUserInfo";
        UserInfo userInfo = new UserInfo(activity, tencent.getQQToken());
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onComplete(Object obj) {
                try {
                    JSONObject resp = (JSONObject) obj;
                    LogUtil2.logInfoTag(logTag, "getUserInfo=" + resp);
                    // Only ret 0 sends a result: nickname fills both nickname and username, and
                    // figureurl_qq_1 becomes the picture URL.
                    if (resp.getInt("ret") == 0) {
                        accessInfo.setNickname(resp.optString("nickname"));
                        accessInfo.setUsername(resp.optString("nickname"));
                        accessInfo.setUserImageUrl(resp.optString("figureurl_qq_1"));
                        Message msg = handler2.obtainMessage(1,
                                accessInfo);
                        handler2.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancel() {
            }
        });
    }
}
