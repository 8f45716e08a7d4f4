/*
 * Receives the pay result that PayRunnable posts as message 1 and acts on the current PayActivity.
 * The raw result string is wrapped in PayResult and its status compared with fixed codes: two of
 * them end the activity and report to its callback, three only show a toast.
 */
package cn.dradaria.componentsdk.pay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

final class PayResultHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {

        PayActivity act = PayActivity.instance;

        // With no current activity instance, the message is dropped unprocessed.
        if (act == null) {
            return;
        }
        switch (msg.what) {
            case 1: {
                PayResult payResult = new PayResult((String) msg.obj);
                String resultStatus = payResult.getResultStatus();

                if (TextUtils.equals(resultStatus, "9000")) {
                    // Finishes before notifying, and passes the application context because the
                    // activity is closing; status 9000 maps to callback code 0.
                    act.finish();
                    // 支付结果通知
                    PayResultNotifier.notifyResult(act.callback, 0, "支付成功", act.getApplicationContext());
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    act.finish();
                    // 支付结果通知
                    PayResultNotifier.notifyResult(act.callback, 106, "支付结果确认中",
                            act.getApplicationContext());
                } else if (TextUtils.equals(resultStatus, "4000")) {
                    // The failure, network and cancel statuses keep the activity open; any
                    // unlisted status does nothing.
                    Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "6002")) {
                    Toast.makeText(act, "网络不给力，请查看网络设置", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    Toast.makeText(act, "您取消了本次支付", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }

    }
}
