package cn.dradaria.componentsdk;

import android.app.Activity;
import android.content.Intent;

import cn.dradaria.componentsdk.constant.CallbackListener;
import cn.dradaria.componentsdk.pay.PayActivity;

import java.util.HashMap;

/**
 * Entry of the pay component: opens the pay screen for an order and reports its result to the
 * listener once.
 */
public class PayComponentSdk {

    public static void openPayComponent(Activity activity, HashMap<String, String> payInfo,
                                        CallbackListener<String> callback) {
        PayActivity.pendingCallback = callback;
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_PAY_INFO, payInfo);
        activity.startActivity(intent);
    }
}
