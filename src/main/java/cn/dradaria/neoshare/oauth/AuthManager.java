/*
 * Runs an OAuth authorization-code login through a single shared instance. login first reuses a
 * token saved by ThirdMallPayHelper. Otherwise, requestOAuthCode asks the OAuth SDK for a code,
 * and fetchToken posts that code to /oauth2/token on a background AsyncTask. The reply is parsed
 * with Gson into TokenCallback and then LoginCallback, saved, and the access token is reported.
 * The authorizing flag keeps code requests from overlapping, and tokenTask holds the latest
 * exchange so that a new one can cancel a running one. Listeners receive their results on the main
 * thread.
 */
package cn.dradaria.neoshare.oauth;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.pay.ThirdMallPayHelper;
import cn.dradaria.neoshare.utils.MainThreadUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.oauthsdk.OAuthError;
import cn.dradaria.oauthsdk.OAuthInfo;
import cn.dradaria.oauthsdk.OAuthManager;
import cn.dradaria.oauthsdk.OAuthToken;
import cn.dradaria.oauthsdk.api.HttpPostGet;
import cn.dradaria.oauthsdk.api.NetConfig;
import cn.dradaria.oauthsdk.response.OAuthTokenCallBack;

import com.google.gson.Gson;

import java.util.HashMap;

public final class AuthManager {
    private final static String TAG = AuthManager.class.getSimpleName();

    /**
     * Set before calling the SDK and cleared in both SDK callbacks and on a thrown exception;
     * while it is true, requestOAuthCode returns at once and its listener is never called.
     */
    private volatile boolean authorizing = false;

    /**
     * Last token seen, either the saved one or one returned by the exchange; nothing here clears
     * it.
     */
    String accessToken;

    private OAuthManager oauthManager;
    /**
     * Only the most recent exchange is kept, so fetchToken can cancel it before starting another.
     */
    private AsyncTask<String, Void, Pair<String, String>> tokenTask;

    private AuthManager() {
        // NetConfig's environment is global and is set once, when the singleton is first created.
        if (BuildConfig.isTestBuild()) {
            NetConfig.setEnvironment(NetConfig.Environment.TEST);
        } else {
            NetConfig.setEnvironment(NetConfig.Environment.RELEASE);
        }

        // Response type "code" pairs with the authorization_code grant that TokenTask sends, and
        // the same redirect URI is sent again in that exchange.
        final OAuthInfo info = new OAuthInfo.Builder()
                .setClientId(ApiConfig.CLIENT_KEY)
                .setResponseType("code")
                .setRedirectUri(ApiConfig.API_HOST_URL)
                .setScope("userinfo_profile")
                .setSkipConfirm(false)
                .build();
        oauthManager = new OAuthManager(info);
    }

    public static AuthManager getInstance() {
        // The holder class is initialized on the first call, so the instance and its OAuth setup
        // are created lazily and once.
        return InstanceHolder.INSTANCE;
    }

    public void login(final Activity activity, final LoginListener callback) {
        // reuse the saved access token if there is one
        accessToken = ThirdMallPayHelper.getToken();
        // A saved token is reused only when a callback is given; with a null callback, the else
        // branch starts a new authorization.
        if (!TextUtils.isEmpty(accessToken) && null != callback) {
            // Runs at once when already on the UI thread, otherwise it is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(accessToken, null);
                }
            });
        } else {
            requestOAuthCode(activity, new OAuthListener() {
                @Override
                public void onResult(String oAuthCode, String error) {
                    // A code wins over any error text; on failure, the SDK's error type is passed
                    // on unchanged.
                    if (!TextUtils.isEmpty(oAuthCode)) {
                        // fetch access token from server
                        fetchToken(oAuthCode, callback);
                    } else if (null != callback) {
                        callback.onResult(null, error);
                    }
                }
            });
        }
    }

    public void requestOAuthCode(final Activity activity, final OAuthListener listener) {
        // A second request during a running one is dropped, so its listener gets no result.
        if (authorizing) {
            return;
        }
        try {
            authorizing = true;
            oauthManager.ssOAuthCode(new OAuthTokenCallBack() {
                @Override
                public void onError(final OAuthError error) {
                    authorizing = false;
                    if (null != listener) {
                        MainThreadUtils.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(null, error.getErrorType());
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(final OAuthToken oAuthToken) {
                    authorizing = false;
                    NeoLog.debug(TAG, "ssOAuthCode.onSuccess");
                    if (null != listener) {
                        MainThreadUtils.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(oAuthToken.getCode(), null);
                            }
                        });
                    }
                }
            }, activity);
        } catch (Exception e) {
            // The flag is reset here too, or a synchronous SDK failure would block every later
            // request; the listener gets no result in this case.
            authorizing = false;
            e.printStackTrace();
        }
    }

    private void fetchToken(String oAuthCode, final LoginListener callback) {
        // Only a RUNNING task is cancelled, and it still reports to its own callback through
        // onCancelled.
        if (null != tokenTask && tokenTask.getStatus() == AsyncTask.Status.RUNNING) {
            tokenTask.cancel(true);
        }
        tokenTask = new TokenTask() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object o) {
                // doInBackground returns the Pair from requestToken, so the cast holds.
                handleResult((Pair<String, String>) o);
            }

            protected void handleResult(Pair<String, String> result) {
                // An empty token is always reported as "NETWORK_ERROR", and result.second is
                // dropped. For example, a cancelled task's ("", "cancelled") reaches its callback
                // as (null, "NETWORK_ERROR"), as does a server reply that carries only an error
                // code.
                if (!TextUtils.isEmpty(result.first)) {
                    accessToken = result.first;
                    if (null != callback) {
                        callback.onResult(result.first, result.second);
                    }
                } else if (null != callback) {
                    callback.onResult(null, "NETWORK_ERROR");
                }
            }
        };
        // Runs on the shared thread pool, not on the serial default executor.
        tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oAuthCode);
    }

    /**
     * Raw AsyncTask; the anonymous subclass in fetchToken supplies onPostExecute and handleResult.
     */
    abstract class TokenTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestToken((String[]) params);
        }

        protected Pair<String, String> requestToken(String... params) {
            // params[0] is the authorization code passed to executeOnExecutor.
            String jsonResult = HttpPostGet.doPost("/oauth2/token", buildTokenParams(params[0]));
            Pair<String, String> result;
            Gson gson = new Gson();
            try {
                TokenCallback tokenInfo = gson.fromJson(jsonResult, TokenCallback.class);
                // A reply without a response object yields an empty token with the server code as
                // text; a null or malformed reply throws and is handled by the catch.
                if (null == tokenInfo.getResponse()) {
                    result = Pair.create("", String.valueOf(tokenInfo.getCode()));
                } else {
                    LoginCallback loginInfo = gson.fromJson(tokenInfo.getResponse(), LoginCallback.class);
                    // Saved on the background thread before the result is delivered.
                    ThirdMallPayHelper.saveToken(loginInfo);
                    result = Pair.create(loginInfo.getAccessToken(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception message becomes the error text, though handleResult replaces it
                // with "NETWORK_ERROR".
                result = Pair.create("", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask skips onPostExecute for a cancelled task, so it is called here so that the
            // callback still sees an outcome.
            super.onCancelled();
            // notify cancel
            onPostExecute(Pair.create("", "cancelled"));
        }

        /**
         * Form fields of the code exchange; redirect_uri repeats the value given to OAuthInfo, and
         * client_secret comes from ApiConfig.SIGN_KEY.
         */
        private HashMap<String, String> buildTokenParams(String code) {
            HashMap<String, String> map = new HashMap<>();
            map.put("client_id", ApiConfig.CLIENT_KEY);
            map.put("client_secret", ApiConfig.SIGN_KEY);
            map.put("redirect_uri", ApiConfig.API_HOST_URL);
            map.put("code", code);
            map.put("grant_type", "authorization_code");
            return map;
        }
    }

    private static class InstanceHolder {
        private static AuthManager INSTANCE = new AuthManager();
    }

    /**
     * Receives a code with a null error on success, or a null code with the SDK error type on
     * failure.
     */
    public interface OAuthListener {
        void onResult(String oAuthCode, String error);
    }

    /**
     * Receives a non-empty token with a null error, or a null token with an error string.
     */
    public interface LoginListener {
        void onResult(String accessToken, String error);
    }
}
