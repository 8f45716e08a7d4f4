/*
 * Reacts to the "pay_result_component" broadcast by reading its ResultCode extra and updating the
 * pay activity. Code "0" opens a checking dialog and starts a countdown stored on the activity;
 * "-1" and "-2" only toast failure or cancellation.
 */
package cn.dradaria.componentsdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

class PayResultReceiver extends BroadcastReceiver {
    final PayActivity activity;

    PayResultReceiver(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Other actions, including a null one, are ignored because equals is called on the
        // constant.
        if ("pay_result_component".equals(action)) {
            String resultCode = intent.getStringExtra("ResultCode");

            if (TextUtils.equals(resultCode, "0")) {
                activity.showCheckingDialog("支付结果确认中");// 显示核实结果dialog
                // Overwrites any earlier timer reference on the activity; the arguments are 2000L
                // and 1000L.
                activity.countDownTimer = new PayCountDownTimer(activity, 2000L, 1000L);
                activity.countDownTimer.start();
            } else if (TextUtils.equals(resultCode, "-1")) {
                Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultCode, "-2")) {
                Toast.makeText(activity, "您取消了本次支付", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
