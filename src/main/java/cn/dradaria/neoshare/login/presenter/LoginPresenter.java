/*
 * Drives the login screen and turns each outcome into view calls. Password, phone-code and
 * registration logins call loginOrCheckAccount, then fetch the account using the returned
 * unique_code. Third-party logins first run a pre-handle request and then thirdAccountLogin before
 * that same fetch. onReset must run before any login method, because it creates the repository,
 * the request registry and LoginHandler. onUpdate cancels registered requests, drops queued
 * messages and detaches view and activity. Network listener results are posted to LoginHandler as
 * integer-coded messages, while repository callbacks call the view directly after checking it is
 * attached.
 */
package cn.dradaria.neoshare.login.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.ThirdPartyListener;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.model.EmailCredentials;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.AccountRepository;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.BaseResultParser;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYun;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.RsaHelper;

/**
 * Account login presenter
 */

public class LoginPresenter implements AccountLoginContract.AccountLoginPresenter, ThirdPartyListener {
    private static final String TAG = LoginPresenter.class.getSimpleName();
    /**
     * Set to null by onUpdate; repository callbacks test it and isAttached before any use.
     */
    private AccountLoginContract.AccountLoginView view;
    /**
     * Key holds the login name and value the RSA-encrypted password; loaded from AccountPrefs in
     * onReset, replaced by loginWithPassword, and its key becomes the stored login name in
     * saveAccountInfo.
     */
    private EmailCredentials loginModel;
    private AccountRepository repository;
    /**
     * Each repository request is registered here so onUpdate can cancel all outstanding ones at
     * once.
     */
    private CancelableRegistry accountRepository;
    /**
     * Third-party token data for the current attempt; set by onAccessInfo, cleared when a password
     * or third-party login starts and when a fetched account is accepted, and attached to accounts
     * reported through onAccountInfo.
     */
    private AccessInfo accessInfo;
    /**
     * Created in onReset on the looper of the calling thread, so it is null until then.
     */
    private Handler handler;
    /**
     * The same object as view, cast in the constructor and used as the Context for prefs, tracking
     * and third-party login.
     */
    private Activity activity;
    /**
     * Copy of the launch intent, kept only when it came with one of the two flags read in the
     * constructor; otherwise null.
     */
    private Intent intent;

    /**
     * Maps message codes to view calls: 1 account ready, 2 error with text in obj and code in
     * arg1, 3 and 4 show and hide progress, 5 pre-handle success, 6 pre-handle failure.
     */
    class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 3:
                    NeoLog.info(TAG, "AUTHORIZE_SUCCESS");
                    view.showProgress();
                    break;

                case 4:
                    NeoLog.info(TAG, "LOGIN_CANCEL");
                    view.hideProgress();
                    break;

                // Posted by onAccountInfo with accessInfo already attached, so saveAccountInfo
                // reports the login as third party whenever that was set.
                case 1:
                    AccountInfo info = (AccountInfo) msg.obj;
                    saveAccountInfo(info);
                    view.showAccountInfo(info);
                    break;

                // The error text can be null and arg1 0, as when onError or case 6 post a message
                // without text.
                case 2:
                    if (view != null) {
                        view.showErrorCode((String) msg.obj, msg.arg1);
                    }
                    break;

                // arg1 comes from the pre-handle result data: 1 continues to the third-party
                // login, 2 shows a dialog with the account name from the bundle, and other values
                // do nothing.
                case 5:
                    Bundle data = msg.getData();
                    if (msg.arg1 == 1) {
                        thirdAccountLogin2(accessInfo);
                    } else if (msg.arg1 == 2) {
                        view.showDialog(data.getString("account"), accessInfo.getType());
                    }
                    break;
                case 6:
                    // arg1 holds the parsed error code, or 0 when none was given; for example
                    // 900015 shows the access result with true, while 0 or any other value becomes
                    // an empty error message.
                    if (msg.arg1 == 900015) {
                        view.showAccessResult((AccessInfo) msg.obj, true);
                    } else {
                        sendEmptyMessage(2);
                    }
                    break;
            }
        }
    }

    /**
     * The view must also be an Activity, since it is cast directly below.
     */
    public LoginPresenter(AccountLoginContract.AccountLoginView view, Intent intent) {
        this.view = view;
        this.activity = (Activity) view;


        boolean fromGallery = intent.getBooleanExtra("fromGallery", false);
        boolean fromJumpActivity = intent.getBooleanExtra("from_jump_activity", false);
        NeoLog.info(TAG, "fromGallery:" + fromGallery + ";fromJumpActivity:" + fromJumpActivity);

        if (fromGallery || fromJumpActivity) {
            // The clone is a separate Intent, so later changes to the caller's intent do not reach
            // getLaunchIntent.
            this.intent = (Intent) intent.clone();
        }
    }

    @Override
    public void onReset() {
        // Fresh objects on every reset; requests registered with an earlier registry are no longer
        // tracked by the new one.
        repository = new AccountRepository();
        accountRepository = new CancelableRegistry();
        handler = new LoginHandler();
        // Restores the credentials saved by the last password login, which later supply the login
        // name in saveAccountInfo.
        loginModel = AccountPrefs.getLastCredentials(activity);
    }

    @Override
    public void onUpdate() {
        if (handler != null) {
            // Passing null removes every pending message and callback, so queued results never
            // reach the view.
            handler.removeCallbacksAndMessages(null);
        }
        if (accountRepository != null) {
            accountRepository.cancelAll();
        }
        activity = null;
        // Repository callbacks check view for null, so responses arriving after this are ignored.
        view = null;
    }

    @Override
    public Intent getLaunchIntent() {
        // Null unless the constructor saw one of its two flags.
        return intent;
    }

    @Override
    public void loginWithPassword(String username, String password) {
        // Clearing it keeps token data from an earlier third-party attempt out of this login.
        accessInfo = null;
        loginModel = new EmailCredentials();
        loginModel.setKey(username);
        // Only the encrypted password is stored in prefs; the plain password goes to the network
        // call below.
        loginModel.setValue(RsaHelper.getInstance().encrypt(password));

        AccountPrefs.saveLastCredentials(activity, loginModel);

        // Error code 0 means success and the response carries unique_code, which becomes the user
        // id for the account fetch with isAutoLogin false.
        XApplication.getAccountFullClient().loginOrCheckAccount(username, password,
                new NetResponseListener() {
                    @Override
                    public void onResult(Object object) {
                        handleResponse((CommonResponse) object);
                    }

                    public void handleResponse(CommonResponse response) {
                        NeoLog.info(TAG, "loginOrCheckAccount code=" + response
                                .getErrorCode() + ",msg=" + response.getErrorMessage());
                        if (response.getErrorCode() == 0) {
                            String uniqueCode = (String) response.get("unique_code");
                            setRememberAccount(uniqueCode, false);
                        } else {
                            // Errors are posted to handler instead of shown here, so the view call
                            // runs on the handler's thread; arg1 carries the error code and obj
                            // the message.
                            Message message = handler.obtainMessage(2);
                            message.arg1 = response.getErrorCode();
                            message.obj = response.getErrorMessage();
                            message.sendToTarget();
                        }
                    }
                });

    }

    @Override
    public void setRememberAccount(final String userId, final boolean isAutoLogin) {
        NeoLog.info(TAG, "fetchAccountInfo");
        // The fetch is asynchronous; the request is registered at the end so onUpdate can cancel
        // it.
        CancelableRequest request = repository.fetchAccount(userId,
                new DataCallback() {
                    @Override
                    public void onSuccess3(Object object) {
                        handleResponse((ApiResponse<AccountInfo>) object);
                    }

                    public void handleResponse(ApiResponse<AccountInfo> response) {
                        NeoLog.info(TAG, "fetchAccountInfo onComplete:" + response);
                        // Results are delivered only while a view is attached and isAttached() holds;
                        // otherwise the response is dropped with no retry.
                        if (view != null && view.isAttached()) {
                            if (response != null) {
                                // Message codes take priority over data: 1008 shows a tip and 1009
                                // a warning, each for userId, and the payload is not read.
                                if ("1008".equals(response.getMessage())) {
                                    view.showTip(userId);
                                } else if ("1009".equals(response.getMessage())) {
                                    view.showWarning(userId);
                                } else {
                                    AccountInfo account = response.getData();
                                    if (account != null) {
                                        // Accepting an account ends any third-party attempt, so
                                        // the token data is dropped here.
                                        accessInfo = null;
                                        // When isBindingChecked() is false the account is handed to the view
                                        // unsaved; it is stored and the login reported only when
                                        // isBindingChecked() is true.
                                        if (!account.isBindingChecked()) {
                                            view.onAccountSaved(account);
                                        } else {
                                            saveAccountInfo(account);

                                            // isAutoLogin chooses the account list over the single
                                            // account view; the password and third-party flows
                                            // always pass false.
                                            if (isAutoLogin) {
                                                view.showAccountList();
                                            } else {
                                                view.showAccountInfo(account);
                                            }
                                        }
                                    } else {
                                        // A success response without account data shows the
                                        // response message as error text with code -1.
                                        view.showErrorCode(response.getMessage(), -1);
                                    }
                                }
                            } else {
                                view.showErrorCode(null, -1);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Exception error) {
                        NeoLog.info(TAG, "fetchAccountInfo onError");
                        if (view != null && view.isAttached()) {
                            view.showErrorCode(null, -1);
                        }
                    }
                });
        accountRepository.register(request);
    }

    @Override
    public void loginWithPhone(String area, String userId, String code, final
    boolean isAutoLogin) {
        NeoLog.info(TAG, "cancelDeleteAccountInfo");
        // Same remote check as the password login, but success continues into
        // cancelDeleteAccountInfoProc and keeps the caller's isAutoLogin.
        XApplication.getAccountFullClient()
                .loginOrCheckAccount(userId, code, new NetResponseListener() {
                    @Override
                    public void onResult(Object object) {
                        handleResponse((CommonResponse) object);
                    }

                    public void handleResponse(CommonResponse response) {
                        NeoLog.info(TAG, "cancelDeleteAccountInfo loginOrCheckAccount code=" +
                                response.getErrorCode() + ",msg=" + response.getErrorMessage());
                        if (response.getErrorCode() == 0) {
                            String uniqueCode = (String) response.get("unique_code");
                            cancelDeleteAccountInfoProc(uniqueCode, isAutoLogin);
                        } else {
                            Message message = handler.obtainMessage(2);
                            message.arg1 = response.getErrorCode();
                            message.obj = response.getErrorMessage();
                            message.sendToTarget();
                        }
                    }
                });

    }

    /**
     * Fetches with fetchAccountInfo instead of fetchAccount, then accepts the account with the
     * same binding check, save and view steps as setRememberAccount.
     */
    private void cancelDeleteAccountInfoProc(final String userId, final boolean isAutoLogin) {
        NeoLog.info(TAG, "cancelDeleteAccountInfoProc");
        CancelableRequest request = repository.fetchAccountInfo(userId,
                new DataCallback() {
                    @Override
                    public void onSuccess3(Object object) {
                        handleResponse((ApiResponse<AccountInfo>) object);
                    }

                    public void handleResponse(ApiResponse<AccountInfo> response) {
                        NeoLog.info(TAG, "cancelDeleteAccountInfoProc onComplete:" +
                                response);
                        if (view != null && view.isAttached()) {
                            if (response != null) {
                                // Here 1009 is tested before 1008 and 1008 forwards response.getDetail()
                                // as the second argument, unlike setRememberAccount, which passes
                                // only the user id for both codes.
                                if ("1009".equals(response.getMessage())) {
                                    view.showWarning(userId);
                                } else if ("1008".equals(response.getMessage())) {
                                    view.showMessage(response.getMessage(), response.getDetail());
                                } else {
                                    AccountInfo account = response.getData();
                                    if (account != null) {
                                        accessInfo = null;
                                        if (!account.isBindingChecked()) {
                                            view.onAccountSaved(account);
                                        } else {
                                            saveAccountInfo(account);

                                            if (isAutoLogin) {
                                                view.showAccountList();
                                            } else {
                                                view.showAccountInfo(account);
                                            }
                                        }
                                    } else {
                                        view.showErrorCode(response.getMessage(), -1);
                                    }
                                }
                            } else {
                                view.showErrorCode(null, -1);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Exception error) {
                        NeoLog.info(TAG, "cancelDeleteAccountInfoProc onError");
                        if (view != null && view.isAttached()) {
                            view.showErrorCode(null, -1);
                        }
                    }
                });
        accountRepository.register(request);
    }

    @Override
    public void registerAccount(String areaCode, String userId, String code, final boolean
            isAutoLogin) {
        NeoLog.info(TAG, "rebindAccountInfo");
        // Success continues into rebindAccountInfoProc with the returned unique code and the
        // caller's isAutoLogin.
        XApplication.getAccountFullClient()
                .loginOrCheckAccount(userId, code, new NetResponseListener() {
                    @Override
                    public void onResult(Object object) {
                        handleResponse((CommonResponse) object);
                    }

                    public void handleResponse(CommonResponse response) {
                        NeoLog.info(TAG, "rebindAccountInfo loginOrCheckAccount code=" + response
                                .getErrorCode() + ",msg=" + response.getErrorMessage());
                        if (response.getErrorCode() == 0) {
                            String uniqueCode = (String) response.get("unique_code");
                            rebindAccountInfoProc(uniqueCode, isAutoLogin);
                        } else {
                            Message message = handler.obtainMessage(2);
                            message.arg1 = response.getErrorCode();
                            message.obj = response.getErrorMessage();
                            message.sendToTarget();
                        }
                    }
                });

    }

    /**
     * Sends the unique code to refreshAccount and registers the request so onUpdate can cancel it.
     */
    private void rebindAccountInfoProc(final String account, final boolean isAutoLogin) {
        NeoLog.info(TAG, "rebindAccountInfoProc");
        CancelableRequest request = repository.refreshAccount(account, new DataCallback() {
            @Override
            public void onSuccess3(Object object) {
                handleResponse((ApiResponse<AccountInfo>) object);
            }

            public void handleResponse(ApiResponse<AccountInfo> response) {
                NeoLog.info(TAG, "rebindAccountInfoProc onComplete:" + response);
                if (view != null && view.isAttached()) {
                    if (response != null) {
                        // In this flow a result code of "0" goes to view.showPair with the code and message,
                        // and only other codes fall through to reading the account payload.
                        if ("0".equals(response.getMessage())) {
                            view.showPair(response.getMessage(), response.getDetail());
                        } else {
                            AccountInfo account = response.getData();
                            if (account != null) {
                                accessInfo = null;
                                if (!account.isBindingChecked()) {
                                    view.onAccountSaved(account);
                                } else {
                                    saveAccountInfo(account);

                                    if (isAutoLogin) {
                                        view.showAccountList();
                                    } else {
                                        view.showAccountInfo(account);
                                    }
                                }
                            } else {
                                view.showErrorCode(response.getMessage(), -1);
                            }
                        }
                    } else {
                        view.showErrorCode(null, -1);
                    }
                }

            }

            @Override
            public void onFailure(Exception error) {
                NeoLog.info(TAG, "rebindAccountInfoProc onError");
                if (view != null && view.isAttached()) {
                    view.showErrorCode(null, -1);
                }
            }
        });
        accountRepository.register(request);
    }

    /**
     * Runs on the LoginHandler thread after the pre-handle step; the local handler marshals the
     * listener result back to this thread, where code 0 leads to setRememberAccount and code 1 to
     * an access result or error text.
     */
    private void thirdAccountLogin2(final AccessInfo accessInfo) {
        if (accessInfo != null) {
            // This local handler shadows the field and only serves this one login attempt.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            String uniqueCode = (String) msg.obj;
                            setRememberAccount(uniqueCode, false);
                            break;
                        case 1:
                            // Error 2121 makes the view show the access result with false instead
                            // of an error text.
                            if (msg.arg1 == 2121) {
                                view.showAccessResult(accessInfo, false);
                            } else {
                                String error = (String) msg.obj;
                                view.showErrorCode(error, -1);
                            }
                            break;
                    }
                }
            };

            NetResponseListener responseListener = new NetResponseListener() {
                @Override
                public void onResult(Object object) {
                    handleResponse((CommonResponse) object);
                }

                public void handleResponse(CommonResponse response) {
                    NeoLog.info(TAG, "thirdAccountLogin onResult=" + response.getErrorCode() +
                            ";uniqueCode=" + response.get("unique_code"));
                    // For example, errorCode 0 with unique_code "abc" posts what 0 with obj "abc",
                    // which leads to setRememberAccount("abc", false); errorCode 5 posts what 1
                    // with arg1 5 and the message text.
                    if (response.getErrorCode() == 0) {
                        Message message = handler.obtainMessage(0);
                        message.obj = response.get("unique_code");
                        message.sendToTarget();
                    } else {
                        Message message = handler.obtainMessage(1);
                        message.arg1 = response.getErrorCode();
                        message.obj = response.getErrorMessage();
                        message.sendToTarget();
                    }
                }
            };

            // the last int argument selects the platform: 0 qq, 1 weibo, 2 wechat
            String app = accessInfo.getType();
            // The platform comes from accessInfo.getType(); a value other than qq, sina_weibo or wechat
            // sends no request and nothing is reported to the view.
            if ("qq".equals(app)) {
                XApplication.getAccountFullClient().thirdAccountLogin(accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getOpenid(), null, accessInfo.getAccessToken(),
                        0, responseListener);
            } else if ("sina_weibo".equals(app)) {
                XApplication.getAccountFullClient().thirdAccountLogin(accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getOpenid(), null, accessInfo.getAccessToken(),
                        1, responseListener);
            } else if ("wechat".equals(app)) {
                // WeChat passes the union id in the slot the other platforms leave null and moves the open id one
                // position later.
                XApplication.getAccountFullClient().thirdAccountLogin(accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getUnionid(), accessInfo.getOpenid(), accessInfo.getAccessToken(),
                        2, responseListener);
            }
        }
    }

    @Override
    public EmailCredentials getAccountModel() {
        return loginModel;
    }

    @Override
    public void sendVerifyCode(String type) {
        // Clearing first keeps token data from the previous attempt off the next account.
        accessInfo = null;
        // This presenter is passed as the listener, so its callbacks below receive progress and
        // results.
        LoginManager.getInstance().loginThirdParty(activity, type, this);
    }

    @Override
    public void onAccountInfo(AccountInfo info) {
        NeoLog.info(TAG, "loginSuccess");
        // Attaching accessInfo here is what makes reportUmengLogin and reportLoginType count this
        // login as third party.
        info.setAccessInfo(accessInfo);

        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = info;
        handler.sendMessage(message);
    }

    @Override
    public void onError(String error) {
        NeoLog.info(TAG, "loginError:" + error);
        // No text or code is set, so the view gets a null message and arg1 0.
        Message message = handler.obtainMessage();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public void onStart() {
        NeoLog.info(TAG, "authorizeSuccess:");
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onCancel() {
        NeoLog.info(TAG, "loginCancel:");
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onAccessInfo(AccessInfo aInfo) {
        NeoLog.info(TAG, "onThirdAccessInfoSuccess:");
        accessInfo = aInfo;
        // Goes straight into the pre-handle request with the token data just stored.
        onViewReady();
    }

    @Override
    public void onViewReady() {
        // Without token data there is nothing to pre-handle and no view call is made.
        if (accessInfo != null) {
            RequestManager.INSTANCE.thirdpartLoginPreHandle(accessInfo, new RequestCallback() {
                @Override
                public void onSuccess(String response, String flag) {
                    NeoLog.info(TAG, "LoginPreHandle onComplete=" + response);
                    if (!TextUtils.isEmpty(response)) {
                        BaseResultParser result = new BaseResultParser();
                        result.parse(response);
                        // Result code 1 is success: the data value picks the next step in
                        // LoginHandler case 5, and the message text is the account name shown in
                        // the dialog.
                        if (result.getResultCode() == 1) {
                            Message message = handler.obtainMessage(5);
                            message.arg1 = result.getData();
                            Bundle bundle = new Bundle();
                            bundle.putString("account", result.getMessage());
                            message.setData(bundle);
                            message.sendToTarget();
                        } else {
                            Message message = handler.obtainMessage(6);
                            // The error code arrives as a string and is parsed to an int; when it
                            // is absent arg1 stays 0, so case 6 treats it like any code other than
                            // 900015.
                            if (result.getErrorCode() != null) {
                                message.arg1 = Integer.valueOf(result.getErrorCode());
                            }
                            message.obj = accessInfo;

                            message.sendToTarget();
                        }
                    } else {
                        // An empty response body is handled the same way as a request failure.
                        LoginPresenter.this.onError("");
                    }
                }

                @Override
                public void onError(RequestException error, String flag) {
                    NeoLog.info(TAG, "LoginPreHandle onError=");
                    LoginPresenter.this.onError("");
                }
            });
        }
    }

    /**
     * Reports the login and stores the account as the current one.
     */
    private void saveAccountInfo(AccountInfo info) {
        // Both reports run before setLoginName below, so they read whatever login name info
        // already carried; moving that line up would change which email or phone branch they take.
        reportUmengLogin(info);
        reportLoginType(info);

        // Clearing first leaves only the account saved next in prefs.
        AccountPrefs.clearAccountInfo(XApplication.getContext());
        // The name comes from loginModel, not from info, so it reflects the credentials loaded in
        // onReset or set by the last password login.
        String loginName = loginModel.getKey().toString();
        NeoLog.info(TAG, "saveAccountInfo loginName=" + loginName);
        info.setLoginName(loginName);
        AccountPrefs.saveAccountInfo(XApplication.getContext(), info);
        AccountPrefs.applyLoginState(info);

        // LoginManager is released only after the account and login state are stored.
        LoginManager.getInstance().release();
    }

    /**
     * Calls the tracker that matches the login type, then sends the login to ReYun for every
     * account.
     */
    private void reportUmengLogin(AccountInfo info) {
        // A login counts as third party whenever its access info is set. Otherwise a name containing "@" is
        // treated as email, and anything else, including an empty name, as phone.
        if (info.getAccessInfo() != null) { // third party
            EventTracker.LoginEvents.trackLoginQq(activity, info.getAccessInfo().getType(), info.getUser().getUserId());
        } else if (!TextUtils.isEmpty(info.getLoginName()) && info.getLoginName().contains("@")) { // email
            EventTracker.LoginEvents.trackLoginEmail(activity, info.getUser().getUserId());
        } else { // phone
            EventTracker.LoginEvents.trackLoginMobile(activity, info.getUser().getUserId());
        }
        ReYun.INSTANCE.sendDataAfterLogin(activity, info);
    }

    private void reportLoginType(AccountInfo info) {
        // Unlike reportUmengLogin, this reports nothing for a null info, an unknown platform type
        // or an empty login name.
        if (info != null) {
            if (info.getAccessInfo() != null) { // third party
                String app = info.getAccessInfo().getType();
                if ("qq".equals(app)) {
                    UmengEventTracker.LoginEvents.qqLogin();
                } else if ("sina_weibo".equals(app)) {
                    UmengEventTracker.LoginEvents.weiboLogin();
                } else if ("wechat".equals(app)) {
                    UmengEventTracker.LoginEvents.wechatLogin();
                }
            } else if (!TextUtils.isEmpty(info.getLoginName())) {
                if (info.getLoginName().contains("@")) { // email
                    UmengEventTracker.LoginEvents.emailLogin();
                } else { // phone
                    UmengEventTracker.LoginEvents.phoneLogin();
                }
            }
        }
    }
}
