/*
 * Base receiver the host app subclasses: onReceive is final and only queues RECEIVE_MESSAGE
 * intents for MessageHandleService, while the empty callbacks are for subclasses to override.
 */
package cn.dradaria.neopush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.PushLog;

import java.util.List;

public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Overwritten on each onReceive call with the context it was given.
     */
    Context context;
    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context;
        try {
            PushLog.infoTag("zpy","PushMessageReceiver onReceive=" + context.getPackageName());
            if (intent != null && "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
                PushLog.infoTag("zpy", "PushMessageReceiver onReceive=" + intent.getAction());
                // The receiver and intent are queued together and the service is started to work
                // through the queue; other actions are ignored and any Exception is only logged.
                MessageHandleService.ReceivedMessage m = new MessageHandleService.ReceivedMessage(this, intent);
                MessageHandleService.enqueue(m);
                context.startService(new Intent(context, MessageHandleService.class));
            }
        } catch (Exception e) {
            PushLog.info("PushMessageReceiver onReceive=" + e.getMessage());
        }
    }

    /**
     * Override to handle several messages at once
     */
    public void onMessages(List<PushMessage> messages){

    }

    public void onMessage(PushMessage message) {

    }

    public void onCommandResult(CommandMessage commandMessage) {

    }

    public void onCommandError(CommandMessage commandMessage) {

    }

    public void onTopics(List<String> topics){

    }
}
