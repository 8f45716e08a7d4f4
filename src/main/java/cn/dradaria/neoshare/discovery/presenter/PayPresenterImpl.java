/*
 * Parses an order code into a PayOrder, hands it to ThirdMallPayHelper, and reports the outcome to
 * the view only while the view is attached. The volatile payInProgress flag is true when a new
 * payment may start and false while one is outstanding. payStartTime stamps the latest request, so
 * only that request's callback can reopen the gate.
 */
package cn.dradaria.neoshare.discovery.presenter;

import android.app.Activity;
import android.os.SystemClock;

import cn.dradaria.componentsdk.constant.CallbackListener;
import cn.dradaria.neoshare.pay.PayOrderParser;
import cn.dradaria.neoshare.pay.ThirdMallPayHelper;
import cn.dradaria.neoshare.pay.model.PayOrder;
import cn.dradaria.neoshare.utils.NeoLog;

public class PayPresenterImpl implements PayContract.PayPresenter {
    private static final String TAG = PayPresenterImpl.class.getSimpleName();
    private PayContract.PayView view;
    private Activity activity;

    /**
     * Starts true so the first payOrder call proceeds.
     */
    private volatile boolean payInProgress = true;
    private volatile long payStartTime = 0;

    public PayPresenterImpl(PayContract.PayView view, Activity activity) {
        this.view = view;
        // Registers itself with the view at construction, so the view holds its presenter before
        // any call.
        this.view.setPresenter(this);
        this.activity = activity;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void payOrder(String code) {
        PayOrder payOrder = PayOrderParser.parse(code);
        // When no order is parsed, no payment is started.
        if (payOrder == null) {
            if (view.isAttached()) {
                view.onOrderNotFound();
            }
            return;
        }
        startPay(payOrder);
    }

    private void startPay(PayOrder payOrder) {
        NeoLog.info(TAG, "payOrder:" + payOrder);
        // Only one payment runs at a time; a call made while another is pending starts nothing.
        if (payInProgress) {
            payInProgress = false;
            payStartTime = SystemClock.elapsedRealtime();
            final long requestStartTime = payStartTime;
            ThirdMallPayHelper.requestPay(activity, payOrder, new CallbackListener() {
                @Override
                public void callback(int resultCode, Object obj) {
                    onPayResult(resultCode, (String) obj);
                }

                public void onPayResult(int code, String message) {
                    NeoLog.info(TAG, "payOrder callback:" + code + ";" + message);
                    // A callback from a request older than the latest stamp leaves the flag alone.
                    if (payStartTime == requestStartTime) {
                        payInProgress = true;
                    }
                    if (!view.isAttached()) {
                        return;
                    }
                    // Code 0 reports success, 10005 produces no view call, and every other code
                    // reports failure with the message.
                    if (code == 0) {
                        view.onPaySuccess();
                    } else if (code != 10005){
                        view.onPayFailed(code, message);
                    }
                }
            });
        } else {
            // If the pending request is more than 3 s old, the gate reopens but this call still
            // starts nothing. For example, a retry at 4 s only lets the next call pay.
            if (SystemClock.elapsedRealtime() - payStartTime > 3 * 1000) {
                NeoLog.error(TAG, "previous pay loading cost too much time.");
                payInProgress = true;
            }
        }
    }
}
