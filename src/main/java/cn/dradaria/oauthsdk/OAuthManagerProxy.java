/*
 * Carries out each authorization flow on behalf of OAuthManager. The web flows set the response
 * type on the shared OAuthInfo and open WebOAuthActivity with that info and an OAuthResponse
 * wrapping a CallBackAdapter. ssOAuthCode instead binds to the accounts package's service, gets an
 * access token from it and exchanges the token for a code over HTTP; it opens that package's login
 * screen or falls back to the web flow when needed. Each entry call stores the activity, service
 * handler and response in fields that later callbacks read. The adapter's onSuccess and onError
 * clear the activity and release the handler, and results reach the caller on the UI thread
 * through Runable.
 */
package cn.dradaria.oauthsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.binder.IBinderService;
import cn.dradaria.oauthsdk.aidl.IOAuthAccountService;
import cn.dradaria.oauthsdk.aidl.ServiceAsyncRequest;
import cn.dradaria.oauthsdk.aidl.ServiceRequestHandler;
import cn.dradaria.oauthsdk.api.HttpPostGet;
import cn.dradaria.oauthsdk.api.NetApis;
import cn.dradaria.oauthsdk.api.NetResponse;
import cn.dradaria.oauthsdk.api.NetResponseListener;
import cn.dradaria.oauthsdk.response.OAuthCallBack;
import cn.dradaria.oauthsdk.response.OAuthResponse;
import cn.dradaria.oauthsdk.response.OAuthTokenCallBack;
import cn.dradaria.oauthsdk.response.OAuthUseInfoCallBack;
import cn.dradaria.oauthsdk.response.WebSynLoginCallBack;
import cn.dradaria.oauthsdk.ui.WebOAuthActivity;
import cn.dradaria.oauthsdk.utils.BundleUtils;
import cn.dradaria.oauthsdk.utils.CetificationLackingException;
import cn.dradaria.oauthsdk.utils.PackageUtils;
import cn.dradaria.oauthsdk.utils.SDKLogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 管理类
 */
public class OAuthManagerProxy implements IOAuthManager {

    private OAuthInfo mOAuthInfo;
    /**
     * Set by each entry call and read by goToWebOAuthActivity and CallBackAdapter.onCode.
     * destroy() sets it to null after a final success or error.
     */
    private Activity mActivity;
    /**
     * Recreated by every entry call and released in destroy().
     */
    private ServiceRequestHandler mServiceHandler;
    /**
     * The response handed to whichever activity finishes the flow; it wraps the CallBackAdapter of
     * the most recent call.
     */
    private OAuthResponse mOAuthResponse;
    private static final String NUBIA_PACKAGENAME="cn.dradaria.accounts";


    /**
     * Serves the user-info calls, which need no activity or OAuthInfo state.
     */
    private IUserInfoManager mStub;

    public OAuthManagerProxy(OAuthInfo info) {
        mOAuthInfo = info;
        mStub = new UserManagerProxy();
    }


    @Override
    public void getUserOpenInfo(String code, String open_id, OAuthUseInfoCallBack callback) {
        if (mStub != null) {
            mStub.getUserOpenInfo(code, open_id, callback);
        }
    }

    @Override
    public void getUserInfo(String code, String openId, OAuthUseInfoCallBack callback) {
        if (mStub != null) {
            mStub.getUserInfo(code, openId, callback);
        }
    }

    @Override
    public void webOAuthImplicitToken(OAuthTokenCallBack callback, Activity mainActivity) {
        // Throws before any field changes, so a rejected call leaves the previous flow's state
        // untouched.
        checkParams(mOAuthInfo, callback, mainActivity);
        mOAuthInfo.setResponseType("token");
        mActivity = mainActivity;
        // The web flows never send a request on this handler; destroy() releases it when the flow
        // ends.
        mServiceHandler = new ServiceRequestHandler(mActivity.getApplicationContext());
        CallBackAdapter adapter = new CallBackAdapter(mOAuthInfo, callback);
        mOAuthResponse = new OAuthResponse(adapter);
        goToWebOAuthActivity(mOAuthInfo, mOAuthResponse);
    }

    /**
     * 网页得到code
     */
    @Override
    public void webOAuthorizationCode(OAuthTokenCallBack callback, Activity activity) {
        checkParams(mOAuthInfo, callback, activity);
        mOAuthInfo.setResponseType("code");
        mActivity = activity;
        mServiceHandler = new ServiceRequestHandler(mActivity.getApplicationContext());
        CallBackAdapter adapter = new CallBackAdapter(mOAuthInfo, callback);
        mOAuthResponse = new OAuthResponse(adapter);
        goToWebOAuthActivity(mOAuthInfo, mOAuthResponse);
    }

    /**
     * 调用服务得到code
     */
    @Override
    public void ssOAuthCode(OAuthTokenCallBack callback, Activity activity) {
        checkParams(mOAuthInfo, callback, activity);
        mOAuthInfo.setResponseType("code");
        mActivity = activity;
        mServiceHandler = new ServiceRequestHandler(mActivity.getApplicationContext());
        // Service flow: the info is now a code request, and requestOAuth chooses between the bound
        // service, the login app and the web page.
        requestOAuth(callback);
    }

    @Override
    public void jumptoCertificationActivity(Activity activity) throws CetificationLackingException {
        // Explicit intent to the accounts package's certification screen. The result returns to
        // the caller's onActivityResult with request code 10001.
        Intent userIntent = new Intent();
          userIntent.setClassName(NUBIA_PACKAGENAME, "cn.dradaria.accounts.details.certification.CertificationActivity");
        userIntent.setAction("cn.dradaria.account.CERTIFICATION_ACTION");
        // Any launch failure, for example the target package not being installed, is rethrown as
        // CetificationLackingException.
        try {
            activity.startActivityForResult(userIntent, 10001);
        } catch (Exception e) {
            throw new CetificationLackingException();
        }
    }

    /**
     * Validates only the info; the callback and activity are not inspected here. Empty strings are
     * rejected the same way as null.
     */
    private void checkParams(OAuthInfo oAuthInfo, OAuthTokenCallBack callback, Activity activity) {
        if (oAuthInfo == null) {
            throw new IllegalArgumentException("oauthinfo is null");
        }
        if (TextUtils.isEmpty(oAuthInfo.getClientId())) {
            throw new IllegalArgumentException("client_id is null");
        }
        if (TextUtils.isEmpty(oAuthInfo.getRedirectUri())) {
            throw new IllegalArgumentException("redirect_uri is empty");
        }
    }

    /**
     * Both package checks on the application context must pass to use the account service;
     * otherwise the web page opens. With support, a logged-out account opens the login app
     * directly. A logged-in account queues a request whose processRequest asks the service for an
     * access token and exchanges it for a code.
     */
    private void requestOAuth(OAuthCallBack callBack) {

        // Replaces mOAuthResponse so the service request and any login or web fallback share this
        // call's adapter.
        CallBackAdapter callBackAdapter = new CallBackAdapter(mOAuthInfo, callBack);
        mOAuthResponse = new OAuthResponse(callBackAdapter);
        // Kept in a final local so the anonymous request below holds this activity even if
        // mActivity is later replaced, or cleared by destroy().
        final Activity activity = mActivity;
        Context mContext = activity.getApplicationContext();

        boolean isSupport = PackageUtils.isNubiaSupportOAuthVersion(mContext);
        boolean checkPermission = PackageUtils.isCheckAccountPermisson(mContext);

        if (isSupport && checkPermission) {

            if (!PackageUtils.isAccountLogin(mContext)) {
                // 如果未登录，拉起应用
                Bundle userBundle = BundleUtils.genInBundleOAuthInfo(mOAuthInfo);
                startApkLogin(activity, mOAuthResponse, userBundle);
            } else {
                ServiceAsyncRequest request = new ServiceAsyncRequest() {
                    @Override
                    protected void processRequest(IBinderService iBinderService) {
                        // 已经登录调用接口得到code
                        final OAuthInfo info = mOAuthInfo;
                        final OAuthResponse response = mOAuthResponse;

                        Bundle inboundle = BundleUtils.genInBundleOAuthInfo(info);
                        Bundle outBundle = new Bundle();
                        try {
                            // 请求服务返回到
                            IOAuthAccountService accountService = IOAuthAccountService.Stub.asInterface(iBinderService.queryBinder(0));
                            accountService.getCode(inboundle, outBundle);

                            String access_token = "";
                            if (outBundle != null) {
                                access_token = outBundle.getString("oauth_access_token", "");
                            }

                            // An empty token means the service supplied none, so the user is sent
                            // to the login app, as in the logged-out case.
                            if (TextUtils.isEmpty(access_token)) {
                                // 如果未登录，拉起应用
                                Bundle userBundle = BundleUtils.genInBundleOAuthInfo(info);
                                startApkLogin(activity, response, userBundle);
                            } else {
                                // The exchange request carries the token plus the info's client
                                // id, scope and state, kept in insertion order by LinkedHashMap.
                                // Scope or state may be null here.
                                Map<String, String> params = new LinkedHashMap<String, String>();
                                params.put("access_token", access_token);
                                params.put("client_id", info.getClientId());
                                params.put("scope", info.getScope());
                                params.put("state", info.getState());

                                // A failed POST is only logged and result stays null. parse
                                // decides what that becomes, and a null NetResponse is reported as
                                // network_error.
                                String result = null;
                                try {
                                    result = HttpPostGet.doPost("/oauth2/code", params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                NetResponse netResponse = NetResponse.parse(result);

                                if (netResponse == null) {
                                    OAuthError error = new OAuthError("network_error", "network_error");
                                    activity.runOnUiThread(new Runable(response, null, error));
                                    return;
                                }
                                int code = netResponse.getCode();
                                // A nonzero server code or a missing response object becomes an
                                // OAuthError whose code is that number as text. For example,
                                // server code 40001 gives error code "40001" with the server's
                                // message.
                                if (code != 0 || netResponse.getResponse() == null) {
                                    OAuthError error = new OAuthError(String.valueOf(code), netResponse.getMessage());
                                    activity.runOnUiThread(new Runable(response, null, error));
                                    return;
                                }
                                try {
                                    JSONObject object = netResponse.getResponse();
                                    // getString throws JSONException when code is absent, and the
                                    // catch below turns that into a json exception error.
                                    String mCode = object.getString("code");
                                    Map<String, String> tokenMap = new LinkedHashMap<String, String>();
                                    tokenMap.put("code", mCode);
                                    // State is copied only when the server echoed it back;
                                    // otherwise the token's state is null.
                                    if (netResponse.getResponse().has("state")) {
                                        tokenMap.put("state", netResponse.getResponse().getString("state"));
                                    }
                                    final OAuthToken token = new OAuthToken(tokenMap);
                                    activity.runOnUiThread(new Runable(response, token, null));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    OAuthError error = new OAuthError("json exception", "json exception");
                                    activity.runOnUiThread(new Runable(response, null, error));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any other failure in this block, such as a binder or service error,
                            // falls back to the web page with the same info and response.
                            goToWebOAuthActivity(info, response);
                        }
                    }
                };

                // Sent on the handler created by ssOAuthCode; processRequest later receives the
                // IBinderService to query.
                mServiceHandler.sendRequest(request);
            }

        } else {
            // Unsupported version or missing permission, so the web page is used instead.
            goToWebOAuthActivity(mOAuthInfo, mOAuthResponse);
        }

    }

    /**
     * Starts from mActivity rather than a caller-supplied activity, so an entry method must have
     * set that field first.
     */
    private void goToWebOAuthActivity(OAuthInfo info, OAuthResponse response) {
        Intent oAuthIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("oauthinfo", info);
        bundle.putParcelable("oauth_response", response);
        oAuthIntent.putExtras(bundle);
        oAuthIntent.setClass(mActivity, WebOAuthActivity.class);
        mActivity.startActivity(oAuthIntent);
    }

    /**
     * Sits between the OAuthResponse and the caller's callback, which the superclass holds as
     * mOAuthBack. Final results are forwarded and then destroy() runs. onUserInfo forwards without
     * ending the flow, onToken ignores its bundle, and onCode turns an access token from the login
     * app into a code.
     */
    class CallBackAdapter  extends OAuthCallBackAdapter {
        private OAuthInfo mInfo;

        public CallBackAdapter(OAuthInfo info, OAuthCallBack callback) {
            super(callback);
            mInfo = info;
        }

        /**
         * Leaves mInfo null, while onCode reads mInfo, so this form fits only flows that never
         * reach onCode.
         */
        public CallBackAdapter(OAuthCallBack callback) {
            super(callback);
        }

        @Override
        public void onError(OAuthError error) throws RemoteException {
            mOAuthBack.onError(error);
            // After forwarding, destroy() clears mActivity and releases the handler; any further
            // use of mActivity in this proxy needs a new entry call.
            destroy();
        }

        @Override
        public void onSuccess(OAuthToken token) throws RemoteException {
            mOAuthBack.onSuccess(token);
            destroy();
        }

        @Override
        public void onUserInfo(UserInfo info) throws RemoteException {
            mOAuthBack.onUserInfo(info);
        }

        @Override
        public void onToken(Bundle bundle) throws RemoteException {

        }

        @Override
        public void onCode(Bundle bundle) throws RemoteException {
            // A missing bundle or an empty token is reported as error 3010 with message
            // login_cancel.
            if (bundle == null || TextUtils.isEmpty(bundle.getString("oauth_access_token",""))) {
                OAuthError error = new OAuthError("3010", "login_cancel");
                mActivity.runOnUiThread(new Runable(mOAuthBack, null, error));
                return;
            }

            String accessToken =bundle.getString("oauth_access_token", "");

            final Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("access_token",accessToken );
            params.put("client_id", mInfo.getClientId());
            params.put("scope", mInfo.getScope());
            params.put("state", mInfo.getState());

            // The exchange starts on the UI thread, and its result listener posts back to the UI
            // thread again before calling the callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetApis.getInstance().getCode(new NetResponseListener<NetResponse>() {
                        @Override
                        public void onResult(NetResponse netResponse) {
                            if (netResponse == null) {
                                OAuthError error = new OAuthError("network_error", "network_error");
                                mActivity.runOnUiThread(new Runable(mOAuthBack, null, error));
                                return;
                            }
                            int code = netResponse.getCode();
                            if (code != 0 || netResponse.getResponse() == null) {
                                OAuthError error = new OAuthError(String.valueOf(code), netResponse.getMessage());
                                mActivity.runOnUiThread(new Runable(mOAuthBack, null, error));
                                return;
                            }
                            try {
                                // Unlike the service path, state is always put, so a response
                                // without state gives a null state. A non-String value fails the
                                // cast and becomes a json exception error.
                                String mCode = (String) netResponse.get("code");
                                Map<String, String> tokenMap = new LinkedHashMap<String, String>();
                                tokenMap.put("code", mCode);
                                tokenMap.put("state", (String) netResponse.get("state"));
                                final OAuthToken token = new OAuthToken(tokenMap);
                                mActivity.runOnUiThread(new Runable(mOAuthBack, token, null));
                            } catch (Exception e) {
                                e.printStackTrace();
                                OAuthError error = new OAuthError("json exception", "json exception");
                                mActivity.runOnUiThread(new Runable(mOAuthBack, null, error));
                            }
                        }
                    }, params);
                }
            });
        }
    }

    /**
     * Delivers one outcome on whichever thread runs it. The token wins if both are set, and
     * nothing is called when both are null.
     */
    class Runable<T extends OAuthCallBack> implements Runnable {

        private T mT;
        private OAuthToken mOAuthToken;
        private OAuthError mError;

        public Runable(T t, OAuthToken token, OAuthError error) {
            mT = t;
            mOAuthToken = token;
            mError = error;
        }

        @Override
        public void run() {
            if (mOAuthToken != null) {
                mT.onSuccess(mOAuthToken);
            } else if (mError != null) {
                mT.onError(mError);
            }
        }
    }

    /**
     * A null or empty sync URL counts as failure and the callback gets the error text; otherwise
     * the callback gets the URL.
     */
    class WebSynLoginRunable implements Runnable {

        private String mSynUrl;
        private String mErrerMsg;
        private WebSynLoginCallBack mCallBack;

        public WebSynLoginRunable(WebSynLoginCallBack callBack, String url, String erromg) {
            mSynUrl = url;
            mErrerMsg = erromg;
            mCallBack = callBack;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(mSynUrl)) {
                mCallBack.onError(mErrerMsg);
            } else {
                mCallBack.onSuccess(mSynUrl);
            }
        }
    }

    /**
     * Called after a final success or error. mServiceHandler stays assigned after release, but
     * every entry method creates a fresh handler before use.
     */
    private void destroy() {
        if (mActivity != null) {
            mActivity = null;
        }

        if (mServiceHandler != null) {
            mServiceHandler.release();
        }

    }

    /**
     * Opens the account app's intro activity through an explicit component. The caller's package
     * name and SDK version go into both the bundle and the intent, and the bundle's OAuthInfo
     * fields are merged in as extras. The opened activity also receives the response that wraps
     * this flow's CallBackAdapter.
     */
    private void startApkLogin(Activity activity, OAuthResponse response, Bundle bundle) {

        Intent oauthIntent = new Intent();
        oauthIntent.setAction("cn.dradaria.account.OAUTH_ACTION");
        oauthIntent.putExtra("packagename", activity.getPackageName());
        oauthIntent.putExtra("SDK_VERSION", "1.0.2");
        if (bundle != null) {
            bundle.putString("packagename", activity.getPackageName());
            bundle.putString("SDK_VERSION", "1.0.2");
            oauthIntent.putExtras(bundle);
        }

        // 设置显示intend
        oauthIntent.setClassName("cn.dradaria.accounts", "cn.dradaria.accounts.AccountIntroActivity");
        oauthIntent.putExtra("oauth_response", response);
        activity.startActivity(oauthIntent);

    }

    /**
     * Asks the account service to turn webUrl into a sync-login URL. An unsupported package gets
     * onError on the calling thread straight away. Otherwise the service result, or any exception,
     * is posted to the UI thread through WebSynLoginRunable.
     */
    @Override
    public void appWebSynlogin(final String webUrl, final WebSynLoginCallBack callBack, Activity activity) {
        // 得到包名是否支持 无登陆检查
        final Activity webActivity = activity;
        mServiceHandler = new ServiceRequestHandler(webActivity.getApplicationContext());
        if (!PackageUtils.isNubiaSupportWebSynLogin(webActivity)) {
            callBack.onError("app no support");
            return;
        }
        ServiceAsyncRequest request = new ServiceAsyncRequest() {
            @Override
            protected void processRequest(IBinderService service) {
                try {
                    SDKLogUtils.d("webUrl", webUrl);
                    // 请求服务返回到
                    IOAuthAccountService accountService = IOAuthAccountService.Stub.asInterface(service.queryBinder(0));

                    Bundle inBundle = new Bundle();
                    inBundle.putString("web_url", webUrl);
                    Bundle outBundle = new Bundle();
                    accountService.appWebSynlogin(inBundle, outBundle);

                    String synUrl = "";
                    String errerMg = "";
                    if (outBundle != null) {
                        synUrl = outBundle.getString("syn_url", "");
                    }
                    // 调用失败时读取错误信息
                    if (TextUtils.isEmpty(synUrl) && outBundle != null) {
                        // The error text is read only when no URL came back. An exception instead
                        // reports the exception's string form as the error.
                        errerMg = outBundle.getString("error", "");
                    }
                    SDKLogUtils.d("synUrl", synUrl);
                    SDKLogUtils.d("errerMg", errerMg);
                    webActivity.runOnUiThread(new WebSynLoginRunable(callBack, synUrl, errerMg));

                } catch (Exception e) {
                    e.printStackTrace();
                    webActivity.runOnUiThread(new WebSynLoginRunable(callBack, "", String.valueOf(e)));
                }
            }
        };
        mServiceHandler.sendRequest(request);
    }


}
