package cn.dradaria.componentsdk.pay;

import android.content.Context;

import cn.dradaria.componentsdk.constant.CallbackListener;

/**
 * Hands the pay result to the caller's listener, once per pay screen.
 */
class PayResultNotifier {

    static void notifyResult(CallbackListener<String> callback, int code, String message, Context context) {
        PayActivity activity = PayActivity.instance;
        if (activity != null) {
            if (activity.resultDelivered) {
                return;
            }
            activity.resultDelivered = true;
        }
        if (callback != null) {
            callback.callback(code, message);
        }
    }
}
