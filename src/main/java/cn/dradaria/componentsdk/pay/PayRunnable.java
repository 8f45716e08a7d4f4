/*
 * Runs an Alipay PayTask for one order string and sends the raw result to PayActivity.handler as a
 * what=1 message.
 */
package cn.dradaria.componentsdk.pay;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

class PayRunnable implements Runnable {
    final PayActivity activity;
    final String orderInfo;

    PayRunnable(PayActivity activity, String orderInfo) {
        this.activity = activity;
        this.orderInfo = orderInfo;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(activity);
        // 调用支付接口，获取支付结果
        String result = alipay.pay(orderInfo, true);

        // The result goes through the handler so it is processed on that handler's thread rather
        // than this runnable's.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        PayActivity.handler.sendMessage(msg);
    }
}
