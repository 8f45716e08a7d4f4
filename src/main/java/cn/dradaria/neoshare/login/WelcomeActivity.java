/*
 * Decides at launch whether the user goes straight to the main tabs, must sign in, or must first
 * grant phone-state and storage permissions. onCreate checks both permissions; once both are held,
 * either directly or through a code 100 result in onRequestPermissionsResult, checkLoginAccount
 * reads the saved login and then opens FragmentTabsActivity, queries the system account service
 * through fetchSystemAccount, or opens LoginActivity. Token logins report back through
 * loginCallback, which only posts Messages to messageHandler, so persisting the account and
 * navigating run on the thread that created the activity. systemAccountInfo is shared between the
 * system account callback and the code 12 branch of onActivityResult.
 */
package cn.dradaria.neoshare.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.accountsdk.aidl.ISystemAccountCallback;
import cn.dradaria.accountsdk.aidl.SystemAccountInfo;
import cn.dradaria.accountsdk.client.AccountFullClient;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.BaseAccountBlockActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.tencent.tauth.Tencent;

public class WelcomeActivity extends BaseAccountBlockActivity {

    /**
     * Overwritten on every system account completion, including with null; read when a token login
     * is started from fetchSystemAccount's handler or from onActivityResult result 12.
     */
    private SystemAccountInfo systemAccountInfo = null;

    /**
     * Never reassigned in this class, so the success branch always opens the main screen when no
     * fromActivity extra is present, and the status test after it is never evaluated.
     */
    private boolean isFirstLaunch = true;

    /**
     * Application context used by checkLoginAccount's saved-login reads; set in onCreate before
     * checkLoginAccount can run.
     */
    private Context appContext;

    /**
     * Runs checkLoginAccount at once only when both permissions are held; otherwise it asks for
     * them and the flow continues in onRequestPermissionsResult. When both are missing and the two
     * rationale flags are equal (both false on a first run), both are requested together under
     * code 100. When only one flag is true, only that permission is requested, under 101 for phone
     * or 102 for storage, and that result handler then points the user to settings for the other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d("WelcomeActivity", "WelcomeActivity onCreate:" + this);
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        boolean phoneGranted = ContextCompat.checkSelfPermission(this,
                "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean hasPermission = phoneGranted && storageGranted;
        if (hasPermission) {
            checkLoginAccount();
        } else {
            boolean showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            boolean showPhoneRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.READ_PHONE_STATE");
            if (!phoneGranted && !storageGranted) {
                if (showPhoneRationale == showStorageRationale) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.READ_PHONE_STATE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                } else if (showPhoneRationale) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.READ_PHONE_STATE"}, 101);
                } else if (showStorageRationale) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
                } else {
                    DialogUtils.showGoSettingDialog(this,
                            "到设置里面设置SD卡和Phone权限",
                            "确定", CommonUtils.getSettingsAction());
                }
            } else if (!phoneGranted) {
                // Only the phone permission is missing here, so it is requested under code 100 and
                // a grant leads straight to checkLoginAccount.
                if (showPhoneRationale) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.READ_PHONE_STATE"}, 100);
                } else {
                    DialogUtils.showGoSettingDialog(this,
                            "到设置里面设置Phone权限",
                            "确定", CommonUtils.getSettingsAction());
                }
            } else if (showStorageRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            } else {
                DialogUtils.showGoSettingDialog(this,
                        "到设置里面设置SD卡权限",
                        "确定", CommonUtils.getSettingsAction());
            }
        }

    }

    /**
     * Passed to LoginManager.loginByToken. Each callback only forwards its result to
     * messageHandler, the account object or error string riding in msg.obj. onAccessInfo is
     * ignored, and AUTHORIZE_SUCCESS is only logged by the handler.
     */
    LoginListener loginCallback = new LoginListener() {

        @Override
        public void onLoginSuccess(AccountInfo state) {
            AppLog.i("WelcomeActivity", "loginSuccess");
            if (messageHandler != null) {
                Message msg = messageHandler.obtainMessage();
                msg.what = LOGIN_SUCCESS_MSG;
                msg.obj = state;
                messageHandler.sendMessage(msg);
            }

        }

        @Override
        public void onAccessInfo(AccessInfo info) {
        }

        @Override
        public void onAuthorizeSuccess() {
            AppLog.i("WelcomeActivity", "authorizeSuccess:");
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(AUTHORIZE_SUCCESS);
            }
        }

        @Override
        public void onLoginError(String error) {
            AppLog.i("WelcomeActivity", "loginError:" + error);
            if (messageHandler != null) {
                Message msg = messageHandler.obtainMessage();
                msg.what = LOGIN_ERROR_MSG;
                msg.obj = error;
                messageHandler.sendMessage(msg);
            }

        }
    };

    /**
     * Asks the account service for the system account and acts on the answer through a local
     * handler whose codes are unrelated to the class constants. With isNeoShareLogin true: 1
     * (account found) logs in with its token, while 2 (no account) and 3 (exception) exit the app.
     * With false: 1 shows the authorize dialog, 2 starts adding an account, 3 opens LoginActivity.
     * checkLoginAccount passes false; onActivityResult code 10000 passes true.
     */
    private void fetchSystemAccount(final boolean isNeoShareLogin) {

        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    if (isNeoShareLogin) {
                        loginWithToken(systemAccountInfo.getAuthToken(),
                                systemAccountInfo.getTokenKey());
                    } else {
                        AccountFullClient xloginOldClient = XApplication
                                .getAccountFullClient();
                        xloginOldClient.showAuthorizeDialog(WelcomeActivity.this);
                    }
                    break;
                case 2:
                    if (isNeoShareLogin) {
                        AppManager.getInstance().exitApp();
                    } else {
                        AccountFullClient xloginOldClient = XApplication
                                .getAccountFullClient();
                        xloginOldClient.startAddAccount(WelcomeActivity.this);
                    }
                    break;
                case 3:
                    if (isNeoShareLogin) {
                        AppManager.getInstance().exitApp();
                    } else {
                        openLoginScreen();
                    }
                    break;
                default:
                    break;
                }
            }
        };
        try {
            ISystemAccountCallback.Stub callbackimp = new ISystemAccountCallback.Stub() {

                @Override
                public void onComplete(SystemAccountInfo info) throws RemoteException {
                    AppLog.i("WelcomeActivity", "getSystemAccountInfo onComplete " + (info == null));
                    // Stored before the message is sent, so handler case 1 reads this same info.
                    systemAccountInfo = info;
                    if (info != null) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }

                @Override
                public void onException(int errorcode, String errorMessage)
                        throws RemoteException {
                    // Any service error goes to handler case 3.
                    AppLog.i("WelcomeActivity",
                            "getSystemAccountInfo onException errorCode = "
                                    + errorcode + ";errorMsg=" + errorMessage);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = errorcode;
                    handler.sendMessage(msg);
                }
            };
            XApplication.getAccountFullClient().getSystemAccountInfo(callbackimp);
        } catch (RemoteException e) {
            // If the remote call itself throws, this only logs; no handler message is sent and
            // nothing is opened.
            AppLog.i("WelcomeActivity", "getSystemAccountInfo=" + e.getMessage());
        }
    }

    /**
     * Returns without calling loginCallback when either value is null or empty, so no success or
     * error message is posted and the screen does not move on.
     */
    private void loginWithToken(String authtoken, String tokenKey) {
        AppLog.d("WelcomeActivity", "loginWithToken");

        if (TextUtils.isEmpty(authtoken) || TextUtils.isEmpty(tokenKey)) {
            return;
        }

        LoginManager.getInstance().loginByToken(authtoken, tokenKey, loginCallback);

    }

    /**
     * Request 10000 queries the system account again, this time in the mode that logs in or exits.
     * Request 10001 reads the "result" extra, defaulting to -1 when data is null so that no case
     * matches: 10 exits, 11 opens LoginActivity, 12 logs in with the stored system account if one
     * was fetched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.i("WelcomeActivity", "onActivityResult requestCode="
                + requestCode + ";resultCode=" + resultCode);

        switch (requestCode) {

        case 10000:
            fetchSystemAccount(true);
            break;
        case 10001:
            int result = -1;
            if (null != data) {
                result = data.getIntExtra("result", -1);
            }
            AppLog.i("WelcomeActivity", "handleUserChoose=" + result);
            switch (result) {
            case 10:
                AppManager.getInstance().exitApp();
                break;
            case 11:
                openLoginScreen();
                break;
            case 12:
                if (systemAccountInfo != null) {
                    loginWithToken(systemAccountInfo.getAuthToken(),
                            systemAccountInfo.getTokenKey());
                }
                break;
            default:
                break;
            }

            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes this activity after starting LoginActivity, so going back from the login screen
     * does not return here.
     */
    private void openLoginScreen() {
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, LoginActivity.class);
        startActivity(intent);
        WelcomeActivity.this.finish();
    }

    /**
     * Saves the account to storage first, then sets it as the current in-memory account.
     */
    protected static void persistAccount(AccountInfo info) {

        LoginHelper.saveAccountInfo(XApplication.getContext(), info);

        LoginHelper.setAccountInfo(info);

    }

    /**
     * Message codes for messageHandler only; they must stay distinct from one another.
     */
    private static final int LOGIN_ERROR_MSG = 2;

    private static final int LOGIN_CANCEL_MSG = 4;

    private static final int AUTHORIZE_SUCCESS = 3;

    /**
     * 接收到登录成功的消息
     */
    private static final int LOGIN_SUCCESS_MSG = 1;

    /**
     * Closes every activity tracked by AppManager only when FragmentTabsActivity resolves, then
     * finishes itself and starts the tabs with FLAG_ACTIVITY_NEW_TASK.
     */
    protected final void openMainScreen() {
        Intent intent = new Intent(this, FragmentTabsActivity.class);
        boolean supportIntent = XApplication.getContext().getPackageManager()
                .resolveActivity(intent, 0) != null;
        if (supportIntent) {
            AppManager.getInstance().finishAllActivities();
        }
        finish();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Runs login outcomes on the activity's thread. On success the old login data is cleared
     * before the new account is saved, then the user is sent to the activity named in
     * fromActivity, or to the main screen, and a LOGIN_STATUS_CHANGED broadcast follows either
     * path.
     */
    Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
            case LOGIN_SUCCESS_MSG:
                AppManager.getInstance().onLoginSuccess();
                AppLog.i("LoginFlow", "LOGIN_SUCCESS_MSG");
                AccountInfo info = (AccountInfo) msg.obj;
                LoginHelper.clearLoginInfo(XApplication.getContext());
                persistAccount(info);
                LoginManager.getInstance().onLoginFinished();
                // A fromActivity extra names a class to return to; the new intent copies this
                // activity's action, data and extras so the request reaches it unchanged.
                String startFrom = getIntent().getStringExtra("fromActivity");

                if (startFrom != null) {
                    Intent intent = new Intent();
                    String action = getIntent().getAction();
                    if (action != null) {
                        intent.setAction(action);
                    }
                    Uri data = getIntent().getData();
                    if (data != null) {
                        intent.setData(data);
                    }
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    try {
                        Class<?> clazz = Class.forName(startFrom);
                        intent.setClass(WelcomeActivity.this, clazz);
                        // The target is started only if its manifest entry is marked exported; a
                        // missing class or component is only printed, and this activity finishes
                        // in every case.
                        if (getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
                            startActivity(intent);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    finish();
                } else {
                    if (isFirstLaunch || info.getUserInfo().getStatus() == 0) {
                        openMainScreen();
                    } else {
                        finish();
                    }

                }
                XApplication.getContext().sendBroadcast(new Intent("LOGIN_STATUS_CHANGED"));
                break;

            case LOGIN_ERROR_MSG:

                AppLog.i("LoginFlow", "LOGIN_ERROR_MSG");
                String error = (String) msg.obj;
                // Error codes from the login call map to toasts: "2001" to account_not_exist,
                // "2002" to psw_error, "2003" to ban_account, and any other value, including null,
                // to server_connect_fail.
                if ("2001".equals(error)) {
                    ToastUtil.show(R.string.account_not_exist);
                } else if ("2002".equals(error)) {
                    ToastUtil.show(R.string.psw_error);
                } else if ("2003".equals(error)) {
                    ToastUtil.show(R.string.ban_account);
                } else {
                    ToastUtil.show(R.string.server_connect_fail);
                }
                // After any login error the user is sent to NubiaLoginActivity and this screen
                // finishes.
                Intent intent = new Intent();
                intent.setClass(WelcomeActivity.this, NubiaLoginActivity.class);
                startActivity(intent);
                finish();
                break;

            case LOGIN_CANCEL_MSG:

                AppLog.i("LoginFlow", "LOGIN_CANCEL");
                break;

            case AUTHORIZE_SUCCESS:
                AppLog.i("LoginFlow", "AUTHORIZE_SUCCESS");
                break;
            default:
                break;
            }
        }
    };

    /**
     * Accepts a saved login only when the user is not logged out and login info exists; the saved
     * login type then decides how it is checked. Type 2 compares its stored expiry with the clock,
     * type 3 does the same and restores the QQ session, types 1 and 6 are accepted without a
     * check, and any other type is rejected. A usable login opens the tabs; otherwise the system
     * account is tried when the client supports it and it is not disabled, else LoginActivity
     * opens.
     */
    private void checkLoginAccount() {
        AppLog.i("AccountCheck", "checkLoginAccount 1=" + LoginHelper.isLoggedOut(XApplication.getContext()));
        // true while the saved login is still usable
        boolean isExpire = false;
        if (!LoginHelper.isLoggedOut(XApplication.getContext())
                && LoginHelper.hasLoginInfo(XApplication.getContext())) {

            int type = LoginHelper.getLoginType(appContext);
            AppLog.i("AccountCheck", "checkLoginAccount 3 type=" + type);
            switch (type) {
            case 2:
                AppLog.i("AccountCheck", "checkLoginAccount 4");
                // Expiry is stored as a string of epoch milliseconds; a login whose time has
                // passed shows weibo_have_old and falls through to the system account or login
                // path.
                long weiboExpire = Long.parseLong(LoginHelper
                        .getWeiboExpireTime(appContext));
                if (System.currentTimeMillis() > weiboExpire) {
                    ToastUtil.show(getResources()
                            .getString(R.string.weibo_have_old));
                } else {
                    isExpire = true;
                }
                break;
            case 3:
                AppLog.i("AccountCheck", "checkLoginAccount 5");
                Log.d("WelcomeActivity", "getQQExpire->"+LoginHelper.getQQExpireTime(appContext));
                // The remaining milliseconds are divided by 1000 as integers, so less than a
                // second left counts as expired: 500 ms ahead gives 0 (expired), 1500 ms ahead
                // gives 1 (valid).
                boolean qqExpire = (Long.parseLong(LoginHelper
                        .getQQExpireTime(appContext)) - System
                        .currentTimeMillis()) / 1000 <= 0;
                if (qqExpire) {
                    ToastUtil.show(getResources().getString(R.string.qq_have_old));
                } else {
                    AppLog.d("WelcomeActivity", "[debug] qq logged in before");
                    String openId = LoginHelper.getQQOpenId(this);
                    String accessToken = LoginHelper.getQQAccessToken(this);
                    // Remaining lifetime in whole seconds as text, as the access token call
                    // receives it; 3,600,000 ms ahead gives "3600".
                    String expire_time = ""
                            + (Long.parseLong(LoginHelper.getQQExpireTime(appContext)) - System
                                    .currentTimeMillis()) / 1000;
                    // A Tencent instance is given the saved open id and access token before the
                    // login is accepted.
                    Tencent mTencent = Tencent.createInstance(
                            "QQ_APP_ID_PLACEHOLDER", getApplicationContext());
                    mTencent.setOpenId(openId);
                    mTencent.setAccessToken(accessToken,
                            expire_time);
                    isExpire = true;
                }

                break;
            case 1:
            case 6:
                AppLog.i("AccountCheck", "checkLoginAccount 6");
                isExpire = true;
                break;
            default:
                AppLog.i("AccountCheck", "checkLoginAccount 7");
                break;
            }

        } else {
            AppLog.i("AccountCheck", "checkLoginAccount 2");
        }

        // Unlike openMainScreen, this path starts the tabs without closing other tracked
        // activities.
        if (isExpire) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            if (XApplication.getAccountFullClient().isSupported()
                    && !CommonUtils.isSystemAccountDisabled()) {
                fetchSystemAccount(false);
            } else {
                openLoginScreen();
            }
        }
    }

    /**
     * Code 100 exits the app if any requested permission was denied; an empty result array skips
     * the loop and goes on to checkLoginAccount. Codes 101 and 102 each came from a
     * single-permission request: a grant shows a settings dialog for the other permission without
     * checking the login, and a denial or empty result exits the app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case 100:
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        AppManager.getInstance().exitApp();
                        return;
                    }
                }
            }
            checkLoginAccount();
            break;
        case 101:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogUtils
                        .showGoSettingDialog(this,
                                "到设置里面设置SD卡权限",
                                "确定", CommonUtils.getSettingsAction());
            } else {
                AppManager.getInstance().exitApp();
            }
            break;
        case 102:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogUtils
                        .showGoSettingDialog(this,
                                "到设置里面设置phone权限", "确定",
                                CommonUtils.getSettingsAction());
            } else {
                AppManager.getInstance().exitApp();
            }
            break;
        default:
            break;
        }
    }
}
