/*
 * Single shared entry point for WeChat login. authorize sends an auth request through WXApi and
 * keeps the caller's Handler, and the on* methods, called once WeChat's reply arrives, turn the
 * outcome into messages on that Handler. shareHandler also gets error and success messages, but
 * only while both it and appId hold values.
 */
package cn.dradaria.neoshare.login.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.login.ThirdPartyLogin;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Description:第三方登录管理类，管理授权
 */

public class LoginManager extends ThirdPartyLogin {
    /**
     * Built eagerly, and the private constructor keeps it the only instance, so loginHandler is
     * shared by all callers and each authorize call replaces the Handler from the one before.
     */
    private static final LoginManager INSTANCE = new LoginManager();
    private Handler loginHandler;
    private Handler shareHandler;
    private String appId;

    /**
     * Get the {@link LoginManager} instance.
     *
     * @return the single instance.
     */
    public static LoginManager getInstance() {
        return INSTANCE;
    }

    private LoginManager() {
    }

    @Override
    protected void authorize(Activity activity, Handler handler) {
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope, and the fixed state string is sent along with the request.
        req.scope = "snsapi_userinfo";
        req.state = "neoshare_wechat_login";
        this.loginHandler = handler;
        NeoLog.info("Weixin authorize");
        WXApi.INSTANCE.sendReq(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /***
     * 用户取消登录
     */
    public void onLoginCancel() {
        if (loginHandler != null)
            loginHandler.sendEmptyMessage(3);
    }

    /**
     * 登录错误
     */
    public void onLoginError() {
        // loginHandler gets code 4; shareHandler gets code 3, and only when an app id is present.
        if (loginHandler != null)
            loginHandler.sendEmptyMessage(4);
        if (shareHandler != null && !TextUtils.isEmpty(appId)) {
            shareHandler.obtainMessage(3).sendToTarget();
        }
    }

    /***
     * 微信授权成功
     *
     * @param accessInfo 授权信息
     */
    public void onLoginSuccess(AccessInfo accessInfo) {
        if (loginHandler != null) {
            // Code 6 is queued first, then code 1 with the AccessInfo as obj, so a handler on one
            // thread sees them in that order.
            loginHandler.sendEmptyMessage(6);
            Message msg = loginHandler.obtainMessage(1);
            msg.obj = accessInfo;
            loginHandler.sendMessage(msg);
        }
        if (shareHandler != null && !TextUtils.isEmpty(appId)) {
            shareHandler.obtainMessage(5, accessInfo).sendToTarget();
        }
    }
}
