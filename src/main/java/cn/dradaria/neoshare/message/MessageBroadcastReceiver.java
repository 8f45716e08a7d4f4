/*
 * Receives app broadcasts and forwards them to MessageManager: a start request, a websocket-bound
 * notice and a pong check.
 */
package cn.dradaria.neoshare.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.message.data.MessageManager;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cn.dradaria.neoshare.start_for_each_puller".equals(action)) {
            AppLog.i("dev", "ServerCheckReceiver onReserver");
            // Skipped while MessageManager reports it is running, so repeated start broadcasts do
            // not begin watching and pulling twice.
            if (!MessageManager.INSTANCE.isRunning()) {
                MessageManager.INSTANCE.startWatching();
                MessageManager.INSTANCE.startPullMsgs();
            }
        } else if ("cn.dradaria.neoshare.websocket_bound".equals(action)) {
            MessageManager.INSTANCE.onWebSocketBound();
        } else if ("cn.dradaria.neoshare.check_pong_received".equals(action)) {
            AppLog.d("MessageBroadcastReceiver", "CHECK_PONG_RECEIVED");
            MessageManager.INSTANCE.onPongReceived();
        }
    }

}
