/*
 * Starts a mall payment and caches an OAuth token for each account. requestPay logs in through
 * AuthManager. Given a token, doPay packs the order, the app credentials and a signature into a
 * string map, opens PayComponentSdk on the UI thread and relays its result to the caller.
 * saveToken, loadToken and getToken share the sh_oauth_token preferences, keyed by the current app
 * uid.
 */
package cn.dradaria.neoshare.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.componentsdk.PayComponentSdk;
import cn.dradaria.componentsdk.constant.CallbackListener;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.oauth.AuthManager;
import cn.dradaria.neoshare.oauth.LoginCallback;
import cn.dradaria.neoshare.pay.model.PayOrder;
import cn.dradaria.neoshare.pay.sign.PaySigner;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;

public class ThirdMallPayHelper {

    public static void requestPay(final Activity activity, final PayOrder payOrder, final CallbackListener<String> callback) {

        AuthManager authManager = AuthManager.getInstance();
        authManager.login(activity, new AuthManager.LoginListener() {

            @Override
            public void onResult(String accessToken, String errorStr) {
                NeoLog.info("ThirdMallWebViewActivity", "onToken:" + (TextUtils.isEmpty(accessToken) ? "empty" : "received"));
                if (!TextUtils.isEmpty(accessToken)) {
                    doPay(activity, accessToken, payOrder, callback);
                } else {
                    // On login failure the caller receives code 10006 with no null check, so
                    // requestPay needs a non-null listener.
                    callback.callback(10006, "get token error");
                }

            }
        });

    }

    private static void doPay(final Activity activity, String accessToken, PayOrder payOrder, final CallbackListener<String> callback) {

        final HashMap<String, String> payInfo = new HashMap<>();
        payInfo.put("token_id", accessToken);
        payInfo.put("uid", AccountPrefs.getAppUid(XApplication.getContext()));
        payInfo.put("app_id", ApiConfig.secondaryAppId);
        payInfo.put("app_key", ApiConfig.secondaryAppSecret);
        payInfo.put("price", String.valueOf(payOrder.getProductPrice()));
        payInfo.put("number", String.valueOf(payOrder.getProductNum()));
        payInfo.put("amount", String.valueOf(payOrder.getAmount()));
        payInfo.put("product_name", payOrder.getProductName());
        payInfo.put("product_des", payOrder.getProductDes());
        payInfo.put("cp_order_id", payOrder.getOrderId());
        // The signature covers uid, order id, name, description, number, amount and timestamp in
        // that order, but not price. Number and amount go through String.valueOf, the same as in
        // the map, so both carry the same text, such as "30.0".
        payInfo.put("cp_order_sign",
                PaySigner.sign(AccountPrefs.getAppUid(XApplication.getContext()), payOrder.getOrderId(), payOrder.getProductName(),
                        payOrder.getProductDes(), String.valueOf(payOrder.getProductNum()), String.valueOf(payOrder.getAmount()), payOrder.getDataTimestamp()));

        payInfo.put("data_timestamp", payOrder.getDataTimestamp());


        // The pay component is opened on the activity's UI thread, whichever thread delivered the
        // login result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PayComponentSdk.openPayComponent(activity, payInfo, new CallbackListener<String>() {
                    @Override
                    public void callback(int i, String s) {
                        NeoLog.info("ThirdMallWebViewActivity", "openPayComponent:" + i + ";" + s);
                        if(callback != null){
                            callback.callback(i,s);
                        }
                    }
                });
            }
        });
    }


    public static void saveToken(LoginCallback callback) {
        SharedPreferences.Editor spf = XApplication.getContext().getSharedPreferences("sh_oauth_token", Context.MODE_PRIVATE).edit();
        // Keys carry the uid suffix, so each account keeps its own token and expiry, and switching
        // accounts reads different entries.
        spf.putString("token_id" + AccountPrefs.getAppUid(XApplication.getContext()), callback.getAccessToken());
        // the server sends the token's lifetime in seconds; getToken reads the time it expires
        spf.putInt("token_id_expire" + AccountPrefs.getAppUid(XApplication.getContext()),
                (int) (System.currentTimeMillis() / 1000L) + callback.getExpiresIn());
        // commit writes synchronously and returns only once the write is done.
        spf.commit();
    }

    private static LoginCallback loadToken() {
        SharedPreferences spf = XApplication.getContext().getSharedPreferences("sh_oauth_token", Context.MODE_PRIVATE);
        String token_id = spf.getString("token_id" + AccountPrefs.getAppUid(XApplication.getContext()), "");
        int expire_time = spf.getInt("token_id_expire" + AccountPrefs.getAppUid(XApplication.getContext()), 0);

        // Never returns null: an unsaved account yields an empty token and an expiry of 0. The
        // absolute expiry time goes into the expiresIn field.
        LoginCallback callback = new LoginCallback();
        callback.setAccessToken(token_id);
        callback.setExpiresIn(expire_time);

        return callback;
    }

    public static String getToken() {
        LoginCallback callback = loadToken();
        // Returns null for an empty token, for an expiry of 0 (nothing saved) or once the expiry
        // has passed. For example, a token saved at 1,000,000 s with a 7200 s lifetime is returned
        // until 1,007,200.
        if (callback != null && !TextUtils.isEmpty(callback.getAccessToken())
                && callback.getExpiresIn() != 0
                && isTokenValid(callback.getExpiresIn())) {
            return callback.getAccessToken();
        } else {
            return null;
        }

    }

    /**
     * token是否有效
     */
    private static boolean isTokenValid(int expireTime) {
        // The comparison is strict, so at exactly the expiry second the token already counts as
        // expired.
        return (int) (System.currentTimeMillis() / 1000L) < expireTime;
    }


}
