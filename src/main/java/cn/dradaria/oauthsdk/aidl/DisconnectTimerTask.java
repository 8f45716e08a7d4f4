package cn.dradaria.oauthsdk.aidl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls every 5 seconds once the service is bound, and disconnects the first time the handler
 * reports the connection free.
 */
class DisconnectTimerTask {

    private final DisconnectHandler mHandler;
    private final Timer mTimer = new Timer(true);
    private TimerTask mTimerTask;

    DisconnectTimerTask(DisconnectHandler handler) {
        mHandler = handler;
    }

    void start() {
        cancel();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mHandler.isConnectionFree()) {
                    mHandler.disconnect();
                    cancel();
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 5000, 5000);
    }

    void cancel() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }
}
