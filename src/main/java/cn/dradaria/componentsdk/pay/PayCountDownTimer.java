/*
 * Counts down for a given time and then calls the BaseActivity's onTimerFinish. Per-interval ticks
 * are ignored, so only the final expiry has any effect.
 */
package cn.dradaria.componentsdk.pay;

import android.os.CountDownTimer;

public class PayCountDownTimer extends CountDownTimer {
    final BaseActivity activity;
    public PayCountDownTimer(BaseActivity activity,long millisInFuture,
            long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.onTimerFinish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

}
