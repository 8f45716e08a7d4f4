/*
 * Handles the server's reply to an order-status check for a PayActivity. A code of 0 with the
 * result "1" reports success, code 0, through PayResultNotifier and closes the activity. Codes 110
 * and 122 show a network toast, any other code shows a query-failed toast, and both of those cases
 * also close the activity.
 */
package cn.dradaria.componentsdk.pay;

import android.widget.Toast;

import cn.dradaria.componentsdk.until.LogUtils;

/**
 * Verify order status callback.
 *
 */

class VerifyOrderCallback extends
        BaseRequest<String> {

        private static final long serialVersionUID = 1L;
        final PayActivity activity;

        VerifyOrderCallback(PayActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onResult(int responseCode, String result) {
            // This runs before any branch, so the activity's verify-finished handling happens on
            // every reply.
            activity.onVerifyFinished();
            LogUtils.debug("PayActivity", "verifyOrder(): responseCode = "
                    + responseCode);
            if (responseCode == 0) {
                // With a code of 0 but any result other than "1", nothing is shown and the
                // activity stays open.
                if (result.equals("1")) {
                    PayResultNotifier.notifyResult(
                            activity.callback, 0, "支付成功",
                            PayActivity.appContext);
                    activity.finish();
                }
            } else if (responseCode == 110
                    || responseCode == 122) {
                ToastHelper.showToast("网络不给力，请查看网络设置",
                        Toast.LENGTH_SHORT, PayActivity.appContext);
                activity.finish();
            } else {
                ToastHelper.showToast(
                        "支付结果查询失败", Toast.LENGTH_SHORT,
                        PayActivity.appContext);
                activity.finish();
            }
               }
    }
