/*
 * Passes a successful JSON reply to the PayActivity's startWxPay and otherwise shows a toast,
 * logging every reply's code. Codes 110 and 122 get a network-error message; all other codes get a
 * payment-failed message.
 */
package cn.dradaria.componentsdk.pay;

import android.widget.Toast;

import org.json.JSONObject;

import cn.dradaria.componentsdk.until.LogUtils;

/**
 * WxPay callback.
 */
class WxPayCallback
        extends
        BaseRequest<JSONObject> {

    private static final long serialVersionUID = 1L;
    final PayActivity activity;

    WxPayCallback(PayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(int responseCode, JSONObject result) {
        if (responseCode == 0) {
            // The JSON result is handed over without any null check.
            activity.startWxPay(result);
        } else if (responseCode == 110
                || responseCode == 122) {
            ToastHelper.showToast("网络错误",
                    Toast.LENGTH_SHORT, PayActivity.appContext);
        } else {
            ToastHelper.showToast(
                    "支付失败", Toast.LENGTH_SHORT,
                    PayActivity.appContext);
        }
        LogUtils.debug("PayActivity", "do WXPay payAct responseCode : " + responseCode);
        // Unlike the other payment callbacks here, this tells the activity the request finished
        // only after the reply has been handled and logged.
        activity.onRequestFinished();
    }

}
