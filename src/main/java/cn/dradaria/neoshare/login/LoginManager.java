/*
 * Routes every login path through one shared instance. Account/password login goes through
 * AccountRepository, token login sends an AES-encrypted binder string via RequestManager, and
 * third-party login delegates to a ThirdPartyLogin chosen by platform name. Account and token
 * results go to a single listener field, so the most recent caller's listener receives any
 * response still in flight. Activity results must be forwarded here so the active platform can
 * finish, and release() clears listeners so later callbacks are dropped.
 */
package cn.dradaria.neoshare.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.thirdparty.QqLogin;
import cn.dradaria.neoshare.login.thirdparty.SinaWeiboLogin;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.AccountRepository;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.AccountBindParser;
import cn.dradaria.neoshare.service.parser.AccountInfoParser;
import cn.dradaria.neoshare.utils.AesUtils;

/**
 * 第三方登录辅助类
 */
public class LoginManager {

    private static LoginManager instance = null;

    /**
     * The platform object from the last loginThirdParty call, kept so activity results can be
     * routed back to it.
     */
    ThirdPartyLogin platformLogin = null;

    /**
     * Overwritten by each account or token login and read by the callbacks when a response
     * arrives, not when the request was sent.
     */
    private ThirdPartyListener listener;

    /**
     * 单例模式
     * 
     * @return
     */
    synchronized public static LoginManager getInstance() {
        // Synchronized so that concurrent first calls create only one instance; nothing shown ever
        // resets it.
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private RequestManager requestManager;

    private AccountRepository repository;

    private LoginManager() {
        requestManager = RequestManager.INSTANCE;
        repository = new AccountRepository();
    }

    public void loginWithAccount(final Context context, final String account, final String pwd,
            final ThirdPartyListener listener) {
        this.listener = listener;
        repository.loginAccount(account, pwd, new DataCallback<ApiResponse<AccountInfo>>() {
            @Override
            public void onSuccess(ApiResponse<AccountInfo> data) {
                // A response counts as success only when it is non-null and its code is 1. A null
                // response reports onError(null), and any other code passes the server message.
                if (data != null && 1 == data.getCode()) {
                    if (LoginManager.this.listener != null) {
                        LoginManager.this.listener.onAccountInfo(data.getData());
                    }
                } else if (LoginManager.this.listener != null) {
                    LoginManager.this.listener.onError(data != null ? data.getMessage() : null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (LoginManager.this.listener != null) {
                    LoginManager.this.listener.onError(null);
                }
            }
        });
    }

    public void loginWithToken(String token, String uid, ThirdPartyListener listener2) {
        this.listener = listener2;
        // If either value is null, no request is sent and the stored listener is never called.
        if (token != null && uid != null) {
            requestRomLogin(token, uid);
        }
    }

    /**
     * 第三方登录(微博、QQ、微信)
     * 
     * @param context
     * @param partName
     */
    public void loginThirdParty(Activity context, String partName, ThirdPartyListener listener) {
        if ("sina_weibo".equals(partName)) {
            platformLogin = new SinaWeiboLogin();
        } else if ("qq".equals(partName)) {
            platformLogin = new QqLogin();
        } else if ("wechat".equals(partName)) {
            platformLogin = cn.dradaria.neoshare.login.thirdparty.LoginManager.getInstance();
        }
        // startLogin stores the listener on the platform object and runs its authorize step.
        // Results then arrive through that object's handler, not through this class's listener
        // field.
        platformLogin.startLogin(context, listener);
    }

    /**
     * qq登录回调
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onQqActivityResult(int requestCode, int resultCode, Intent data) {
        if (platformLogin != null && platformLogin instanceof QqLogin) {
            ((QqLogin) platformLogin).handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (platformLogin != null) {
            platformLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The second argument is the uid from loginWithToken, used as key material. Both the token and
     * the uid must be at least 16 characters long, or substring throws.
     */
    private void requestRomLogin(String token, String code) {
        StringBuffer binderCode = new StringBuffer();
        binderCode.append("token_id=");
        binderCode.append(token);
        binderCode.append("&time=");
        // Seconds, not milliseconds: 12345678 ms becomes 12345, giving plaintext such as
        // token_id=<token>&time=12345.
        long timeMillis = System.currentTimeMillis() / 1000;
        binderCode.append(timeMillis + "");
        String inputKey = code;
        // The key is the first 16 characters of the uid and the IV the first 16 of the token. The
        // encrypted result comes back as hex text.
        String key = inputKey.substring(0, 16);
        String iv = token.substring(0, 16);
        String input = AesUtils.aesEncryptToHex(key, iv, binderCode.toString());

        Log.e("login_dbg", "token_id length " + token.length());
        Log.e("login_dbg", "input length " + (input != null ? input.length() : 0));

        RequestManager.INSTANCE.requestCheckoutTokenBinder(XApplication.getContext(), token, input,
                "request_nubia_rom_login", requestCallback);
    }

    /**
     * Serves both login tags and reads the listener field at callback time, so after release()
     * results are discarded.
     */
    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onError(RequestException ex, String tag) {
            Log.e("login_dbg", "exception " + ex.getMessage());

            // Any network error on either login tag is reported as the fixed string 404; errors on
            // other tags are ignored.
            if ("request_nubia_login".equals(tag)
                    || "request_nubia_rom_login".equals(tag)) {
                if (listener != null) {
                    listener.onError("404");
                }
            }
        }

        @Override
        public void onSuccess(String html, String tag) {

            Log.e("login_dbg", "data length " + (html != null ? html.length() : 0));

            // Both tags use the same rule, where error code 1 means success, but they parse with
            // different parsers: AccountInfoParser for this tag and AccountBindParser for the tag
            // sent by requestRomLogin.
            if ("request_nubia_login".equals(tag)) {
                AccountInfoParser parser = new AccountInfoParser();
                parser.onRawResponse(html);
                int code = parser.getErrorCode();
                if (1 == code) {
                    AccountInfo account = parser.getAccountInfo();
                    if (listener != null) {
                        listener.onAccountInfo(account);
                    }
                } else {
                    String message = parser.getMessage();
                    if (listener != null) {
                        listener.onError(message);
                    }
                }
            } else if ("request_nubia_rom_login".equals(tag)) {
                AccountBindParser parser = new AccountBindParser();
                parser.onRawResponse(html);
                int code = parser.getErrorCode();
                if (1 == code) {
                    AccountInfo account = parser.getAccountInfo();
                    if (listener != null) {
                        listener.onAccountInfo(account);
                    }
                } else {
                    String message = parser.getMessage();
                    if (listener != null) {
                        listener.onError(message);
                    }
                }
            }
        }
    };

    /**
     * platformLogin is kept, so a later activity result still reaches a platform object that has
     * no listener.
     */
    public void release() {
        listener = null;
        if (platformLogin != null) {
            platformLogin.detachListener();
        }
    }

    /**
     * Uses its own callback rather than the shared listener field. That callback must be non-null,
     * because it is called without a check.
     */
    public void fetchUserInfo(String userId, final UserInfoCallback listener) {
        RequestManager.INSTANCE.fetchUserInfo(userId, new RequestCallback() {
            @Override
            public void onSuccess(String jsonString, String httpTag) {
                LogUtil2.logInfoTag("NubiaLoginActivity", "fetchUserInfo onComplete=" + jsonString);
                if (!TextUtils.isEmpty(jsonString)) {
                    AccountInfoParser parser = new AccountInfoParser();
                    parser.onRawResponse(jsonString);
                    if (parser.getErrorCode() != 1) {
                        listener.onError(parser.getMessage());
                    } else {
                        AccountInfo account = parser.getAccountInfo();
                        listener.onAccountInfo(account);
                    }
                } else {
                    listener.onError("");
                }
            }

            @Override
            public void onError(RequestException e, String httpTag) {
                LogUtil2.logInfoTag("user_dbg", "fetchUserInfo onError=");
                // Falls back to an empty string when there is no exception or no state code.
                listener.onError(e != null && !TextUtils.isEmpty(e.getStateCode()) ? e
                        .getStateCode() : "");
            }
        });
    }
}
