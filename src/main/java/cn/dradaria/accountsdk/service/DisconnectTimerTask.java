/*
 * Polls a DisconnectHandler every 5000 ms, first after a 5000 ms delay, and disconnects it once it
 * reports itself free, then stops polling until start runs again.
 */
package cn.dradaria.accountsdk.service;

import cn.dradaria.accountsdk.common.SDKLogUtils;

import java.util.Timer;
import java.util.TimerTask;

class DisconnectTimerTask {

    private DisconnectHandler mHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;

    public DisconnectTimerTask(DisconnectHandler handler) {
        mHandler = handler;
        mTimer = new Timer();
    }

    public void start() {
        // A cancelled TimerTask cannot be scheduled again, so the old one is stopped and a new
        // instance is made.
        cancel();
        mTimerTask = new DisTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 5000, 5000);
        SDKLogUtils.d("start--timer");
    }

    public void cancel() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    private class DisTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mHandler.isConnectionFree()) {
                SDKLogUtils.d("disconnect--service");
                mHandler.disconnect();
                this.cancel();
            }
        }

    }
}
