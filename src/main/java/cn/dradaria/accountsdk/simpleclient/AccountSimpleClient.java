/*
 * Gives apps one entry point to the account service: a lazily created singleton, bound to the
 * application context, sends asynchronous queries through ServiceRequestHandler and opens the
 * account app's screens with explicit intents. The constructor reads three capability flags from
 * SDKConfiguration once, and each request method checks its flag before sending. An unsupported
 * service reaches the listener as error -9, and a request for which sendRequest returns true
 * reaches it as error -8. Screen methods catch ActivityNotFoundException and only log it, except
 * the certification jump, which rethrows it. Login and certification results come back to the
 * caller's onActivityResult under REQUEST_TOKEN and REQUEST_TOKEN_CERTIFICATION.
 */
package cn.dradaria.accountsdk.simpleclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import cn.dradaria.accountsdk.aidl.IAppWebSynLoginListener;
import cn.dradaria.accountsdk.aidl.ICheckPasswordListener;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetThirdBindInfoListener;
import cn.dradaria.accountsdk.common.CetificationLackingException;
import cn.dradaria.accountsdk.common.SDKConfiguration;
import cn.dradaria.accountsdk.common.SDKLogUtils;
import cn.dradaria.accountsdk.common.SDKUtils;
import cn.dradaria.accountsdk.service.AppWebSynLoginRequest;
import cn.dradaria.accountsdk.service.BindBaiduAccountAsyncRequest;
import cn.dradaria.accountsdk.service.CheckPasswordAsyncRequest;
import cn.dradaria.accountsdk.service.GetBaiduAccountInfoAsyncRequest;
import cn.dradaria.accountsdk.service.GetCloudSpaceAsyncRequest;
import cn.dradaria.accountsdk.service.GetSysAccountBindInfoAsyncRequest;
import cn.dradaria.accountsdk.service.GetSysAccountInfoAsyncRequest;
import cn.dradaria.accountsdk.service.ServiceErrorCode;
import cn.dradaria.accountsdk.service.ServiceRequestHandler;

/**
 * <code>AccountSimpleClient</code>提供轻量级的对接方式，方便开发者对接。
 */
public class AccountSimpleClient {

    /**
     * Target package of every explicit intent below; the activity class names are built by
     * appending to it, so changing it moves all of them.
     */
    private static final String NUBIA_ACCOUNT_PKGNAME = "cn.dradaria.accounts";

    private static final String NUBIA_ACCOUNT_LOGIN_ACTIVITY = NUBIA_ACCOUNT_PKGNAME
            + ".AccountIntroActivity";

    private static final String NUBIA_ACCOUNT_DETAILS_ACTIVITY = NUBIA_ACCOUNT_PKGNAME
            + ".details.AccountDetailActivity";

    private static final String SETTING_ENTER_VIP_SERVICE_ACTION = "cn.dradaria.account.SETTING_ENTER_VIP_SERVICE_ACTION";

    private static final String SETTING_ENTER_DETAILS_ACTION = "cn.dradaria.account.SETTING_ENTER_ACCOUNT_DETAILS_ACTION";

    private static final String LOGIN_ACTION = "cn.dradaria.account.LOGIN_ENTER";
    
    private static final String NUBIA_ACCOUNT_CERTIFICATION_ACTIVITY = NUBIA_ACCOUNT_PKGNAME
            + ".details.certification.CertificationActivity";

    private static final String CERTIFICATION_ACTION = "cn.dradaria.account.CERTIFICATION_ACTION";
    

    /**
     * @Description: NubiaCloud Uesr Center App
     */
    private final static String USERCENTER_PACKAGE = "cn.dradaria.usercenter";

    private final static String USERCENTER_ACTION = "nubia.usercenter.action.main";

    /**
     * Monitor for the double-checked creation in get; mInstance is volatile so that a thread which
     * sees it non-null also sees its final fields fully set.
     */
    private static final Object LOCK = new Object();

    private static volatile AccountSimpleClient mInstance;

    /**
     * Request code with return token when jump from nubia account application.
     */
    public static final int REQUEST_TOKEN = 10000;
    
    public static final int REQUEST_TOKEN_CERTIFICATION = 10001;

    private final Context mContext;

    private final ServiceRequestHandler mHandler;

    /**
     * Read once at construction and gates every service request except appWebSynlogin, which
     * checks mIsSurportWebSynLogin instead.
     */
    private final boolean mIsSurport;

    private final boolean mIsSurportWebSynLogin;
    
    private final boolean mIsSurportCertification;
    
    /**
     * 获取 AccountSimpleClient 实例
     * @param context : 上下文对象
     */
    public static AccountSimpleClient get(Context context) {
        // Checked before any locking so that a null context fails at once with a clear message
        // rather than inside getApplicationContext.
        if (context == null) {
            throw new NullPointerException("Error:Context can not be null!");
        }
        if (mInstance == null) {
            synchronized (LOCK) {
                if (mInstance == null) {
                    // Storing the application context means the singleton never holds on to a
                    // passed Activity; later calls with other contexts return this same instance
                    // and their context is ignored.
                    mInstance = new AccountSimpleClient(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Drops the cached instance so the next get builds a fresh one and re-reads the capability
     * flags; clients already handed out keep their old flags.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * The capability flags are fixed here, so installing or updating the account app afterwards is
     * not seen until release and get are called again.
     */
    private AccountSimpleClient(Context context) {
        mContext = context;
        mHandler = new ServiceRequestHandler(mContext);
        mIsSurport = SDKConfiguration.isNubiaAccountAppSurport(mContext);
        mIsSurportWebSynLogin = SDKConfiguration.isSurportWebSynLogin(mContext);
        mIsSurportCertification = SDKConfiguration.isSurportCertification(mContext);
    }

    /**
     * 判断安装的 nubia AccountS App 是否支持新接口
     * @return 如果支持则返回 true，否则返回 false 。
     */
    public boolean isSurportNewApi() {
        return mIsSurport;
    }

    /**
     * 判断当前 ROM 是否为 nubia ROM。
     * @return 是返回 true ，否则返回 false 。
     */
    public boolean isNubiaRom() {
        // Unlike the other capability checks, this one is evaluated on every call instead of being
        // cached.
        return SDKConfiguration.isInNubiaRom(mContext);
    }
    
    /**
     * 判断当前安装的 nubia AccountS App 是否支持实名认证功能。
     * @return 如果支持则返回ture ，否则返回 false 。
     */
    public boolean isSurportCertification(){
        return mIsSurportCertification;
    }

    /**
     * 异步请求账号基本信息。
     *
     * @param listener 用于接口返回结果的异步监听对象
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void getSystemAccountInfo(IGetAccountInfoListener listener) throws RemoteException {
        // throwException always throws IllegalArgumentException, so the code below never runs with
        // a null listener.
        if (listener == null) {
            throwException();
        }

        if (mIsSurport) {
            // Error -8 is reported when sendRequest returns true; when it returns false no
            // callback is made from this method.
            if (mHandler.sendRequest(new GetSysAccountInfoAsyncRequest(listener))) {
                listener.onException(-8,
                        ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            // The -9 callback is made synchronously on the calling thread, so the listener may run
            // before this method returns.
            listener.onException(-9, ServiceErrorCode
                    .getErrMsg(-9));
        }

    }

    /**
     * 异步请求第三方绑定信息。
     *
     * @param listener 用于接口返回结果的异步监听对象
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void getThirdBindInfo(IGetThirdBindInfoListener listener) throws RemoteException {

        if (listener == null) {
            throwException();
        }

        if (mIsSurport) {
            // Same gate and error codes as getSystemAccountInfo; only the request type differs.
            if (mHandler.sendRequest(new GetSysAccountBindInfoAsyncRequest(listener))) {
                listener.onException(-8,
                        ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            listener.onException(-9, ServiceErrorCode
                    .getErrMsg(-9));
        }

    }

    /**
     *
     * 异步请求网盘使用空间
     *
     * @param listener 用于接口返回结果的异步监听对象
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void getCloudSpace(IGetAccountInfoListener listener) throws RemoteException {

        if (listener == null) {
            throwException();
        }

        if (mIsSurport) {
            // Uses the same listener type as getSystemAccountInfo, so one listener can receive
            // either result.
            if (mHandler.sendRequest(new GetCloudSpaceAsyncRequest(listener))) {
                listener.onException(-8,
                        ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            listener.onException(-9, ServiceErrorCode
                    .getErrMsg(-9));
        }
    }

    /**
     * 异步获取百度账号信息。
     *
     * @param listener 百度账号相关的回调对象。
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void getBaiduAccountInfo(IGetBaiduAccountInfoListener listener) throws RemoteException {
        if (listener == null) {
            throwException();
        }
        if (mIsSurport) {
            if (mHandler.sendRequest(new GetBaiduAccountInfoAsyncRequest(listener))) {
                // This listener's onException takes only the message text, so the numeric code -8
                // itself is not passed on.
                listener.onException(ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            listener.onException(ServiceErrorCode.getErrMsg(-9));
        }
    }

    /**
     * 异步启动绑定百度账号。
     *
     * @param forceBind 随绑定请求一同传递的标志。
     * @param listener  百度账号相关的回调对象。
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void startBindBaiduAccount(boolean forceBind, IGetBaiduAccountInfoListener listener) throws RemoteException {
        if (listener == null) {
            throwException();
        }

        if (mIsSurport) {
            if (mHandler.sendRequest(new BindBaiduAccountAsyncRequest(forceBind, listener))) {
                listener.onException(ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            listener.onException(ServiceErrorCode.getErrMsg(-9));
        }
    }

    /**
     * 异步校验账号密码。
     *
     * @param password 待校验的账号密码。
     * @param listener 回调对象。
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void checkPassword(String password, ICheckPasswordListener listener) throws RemoteException {
        if (listener == null) {
            throwException();
        }

        if (mIsSurport) {
            // Only the listener is null-checked; the password, null included, is passed to the
            // request unchanged.
            if (mHandler.sendRequest(new CheckPasswordAsyncRequest(password, listener))) {
                listener.onException(ServiceErrorCode.getErrMsg(-8));
            }
        } else {
            listener.onException(ServiceErrorCode.getErrMsg(-9));
        }
    }

    /**
     * 登陆/注册 nubia 账号。
     * <p>
     * 通过该接口启动 nubia 账号登录界面，结果以请求码 {@link #REQUEST_TOKEN} 返回。
     *
     * @param activity current activity.
     */
    public void loginOrRegister(Activity activity) {
        try {
            Intent intent = new Intent();
            // An explicit component means a missing account app or activity raises
            // ActivityNotFoundException, which is only logged, so the caller then receives no
            // result.
            intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_LOGIN_ACTIVITY);
            activity.startActivityForResult(intent, REQUEST_TOKEN);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            if (SDKLogUtils.DEBUG) {
                SDKLogUtils.e(ServiceErrorCode.getErrMsg(-7));
            }
        }
    }

    /**
     * 跳转至 nubia 账号详情页面。
     *
     * @param context current context
     */
    public void jumptoAccountDetailActivity(Context context) {
        try {
            Intent intent = new Intent();
            // The first installed app wins, in this order: user-center app by action, then the
            // cloud app by package plus action, then the account app's details activity. For
            // example, with both user-center and cloud apps installed, the user-center action is
            // used.
            if (SDKUtils.isAppInstall(context, USERCENTER_PACKAGE)) {
                intent.setAction(USERCENTER_ACTION);
                // The caller's package name is sent as the "package" extra only on this branch.
                intent.putExtra("package", context.getPackageName());
            } else if (SDKUtils.isAppInstall(context, "cn.dradaria.cloud")) {
                intent.setPackage("cn.dradaria.cloud");
                intent.setAction("nubia.cloud.action.UserCenter");
            } else {
                intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_DETAILS_ACTIVITY);
                intent.setAction(SETTING_ENTER_DETAILS_ACTION);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            if (SDKLogUtils.DEBUG) {
                SDKLogUtils.e(ServiceErrorCode.getErrMsg(-7));
            }
        }
    }

    /**
     * Always throws, so each caller's following code runs only with a non-null listener.
     */
    private void throwException() {
        throw new IllegalArgumentException("Params error,please check it!");
    }

    /**
     * 判断当前设备是否为 VIP 设备。
     * @return 如果为 VIP 设备则返回  true ，否则返回 false
     */
    public boolean isVipDevice() {
        return SDKUtils.isVipDevice();
    }

    /**
     * 跳转至 VIP 服务页面。
     * @param context 上下文对象
     */
    public void jumptoVipServicePage(Context context) {
        Intent intent = new Intent();
        // Targets the same activity as loginOrRegister and differs only by the action set below.
        intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_LOGIN_ACTIVITY);
        intent.setAction(SETTING_ENTER_VIP_SERVICE_ACTION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // Unlike loginOrRegister, no stack trace is printed; the failure is logged only when
            // SDKLogUtils.DEBUG is set.
            if (SDKLogUtils.DEBUG) {
                SDKLogUtils.e(ServiceErrorCode.getErrMsg(-7));
            }
        }
    }

    /**
     * 当 Token 失效后，重新弹出登录界面。
     * @param activity 当前的Activity对象
     */
    public void reLoginWhenTokenInvalid(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_LOGIN_ACTIVITY);
        intent.setAction(LOGIN_ACTION);

        try {
            // The result returns under REQUEST_TOKEN, the same code as loginOrRegister, so
            // onActivityResult cannot tell the two apart by request code alone.
            activity.startActivityForResult(intent, REQUEST_TOKEN);
        } catch (ActivityNotFoundException exception) {
            if (SDKLogUtils.DEBUG) {
                SDKLogUtils.e(ServiceErrorCode.getErrMsg(-7));
            }
        }
    }


    /**
     * 实名认证。
     * 跳转至账号认证界面进行认证，结果以请求码 {@link #REQUEST_TOKEN_CERTIFICATION} 返回。
     * @throws CetificationLackingException 认证界面不存在时抛出，调用方需要捕捉异常
     * @param activity 当前的Activity对象
     */
    public void jumptoCertificationActivity(Activity activity) throws CetificationLackingException {
        Intent intent = new Intent();
        intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_CERTIFICATION_ACTIVITY);
        intent.setAction(CERTIFICATION_ACTION);

        try {
            activity.startActivityForResult(intent, REQUEST_TOKEN_CERTIFICATION);
        } catch (ActivityNotFoundException exception) {
           // The cached isSurportCertification flag is not consulted here, so this exception is
           // the only failure signal callers get from this method.
           throw new CetificationLackingException();
        }
    }
    
    
    /**
     * 异步请求 Web 端同步登录。
     *
     * @param token 待验证的Token。
     * @param listener 回调对象。
     * @throws RemoteException 远程服务抛出的异常，如远程服务不可用或已被终止
     */
    public void appWebSynlogin(String token,IAppWebSynLoginListener listener) throws RemoteException{
        if(listener == null){
            throwException();
        }
        
        // Gated by its own flag rather than mIsSurport, so this request can be available or not
        // independently of the others.
        if(mIsSurportWebSynLogin){
            // The token is not checked here and is passed to the request as given.
            if (mHandler.sendRequest(new AppWebSynLoginRequest(token, listener))) {
                listener.onException(ServiceErrorCode.getErrMsg(-8));
            }
        }else{
            listener.onException(ServiceErrorCode.getErrMsg(-9));
        }
    }
    
}
