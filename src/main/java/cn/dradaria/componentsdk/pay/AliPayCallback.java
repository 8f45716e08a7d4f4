/*
 * Handles the server's reply to a payment-order request for a PayActivity. A usable order string
 * goes to startAliPay; otherwise the user sees a toast. Every reply's code is logged.
 */
package cn.dradaria.componentsdk.pay;

import android.text.TextUtils;
import android.widget.Toast;

import cn.dradaria.componentsdk.until.LogUtils;

/**
 * AliPay callback.
 *
 */

class AliPayCallback
        extends
        BaseRequest<String> {

        private static final long serialVersionUID = 1L;
        final PayActivity activity;

        AliPayCallback(PayActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onResult(int responseCode, String result) {
            // This runs before any branch, so the activity is told the request is over even when
            // the reply is a failure.
            activity.onRequestFinished();
            if (responseCode == 0) {
                // A code of 0 is still a failure when the string is null or empty. The user gets
                // an empty-order toast and the missing credential is logged as an error.
                if (!TextUtils.isEmpty(result)) {
                    activity.startAliPay(result);
                } else {
                    ToastHelper.showToast(
                            "支付订单为空", Toast.LENGTH_SHORT,
                            activity.getApplicationContext());
                    LogUtils.error("PayActivity", "服务端返回的支付宝支付凭证为空");
                }
            } else if (responseCode == 110
                    || responseCode == 122) {
                ToastHelper.showToast("网络不给力，请查看网络设置",
                        Toast.LENGTH_SHORT, activity.getApplicationContext());
            } else {
                ToastHelper.showToast(
                        "支付失败", Toast.LENGTH_SHORT,
                        activity.getApplicationContext());
           }
             LogUtils.debug("PayActivity", "do ali payAct responseCode : " + responseCode);
        }

    }
