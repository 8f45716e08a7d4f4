/*
 * Routes an incoming push message to a registered listener or, when none is registered, to
 * PushHeartBeatService as an intent. One lazily created instance, held in a nested class, is
 * shared, and setObserver and clearObserver decide which path deliverMessage takes.
 */
package cn.dradaria.neoshare.service.push;

import android.content.Intent;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.message.listener.ValueListener;
import cn.dradaria.neoshare.utils.NeoLog;

import java.lang.ref.WeakReference;

public class MessagePusher {

    /**
     * Held weakly so the registered listener can still be garbage collected; null means no
     * listener was set or it was cleared.
     */
    private WeakReference<ValueListener> observer;

    private MessagePusher() {

    }

    static class InstanceHolder {
        private static MessagePusher INSTANCE = new MessagePusher();
    }

    public static MessagePusher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void pushMessage(String msg, long pushMsgId) {
        deliverMessage(msg, pushMsgId);
    }

    public synchronized void setObserver(ValueListener observer) {
        this.observer = new WeakReference<ValueListener>(observer);
    }

    public synchronized void clearObserver() {
        observer = null;
    }

    private void deliverMessage(String msg, long pushMsgId) {
        NeoLog.info("MessagePusher", "pushMsgId:" + pushMsgId);
        NeoLog.info("MessagePusher", "result:" + msg);
        // The extras msg and msg_id match what PushHeartBeatService.onStartCommand reads.
        if (observer == null) {
            NeoLog.info("MessagePusher", "mObserver == null");
            Intent intent = new Intent(XApplication.getContext(),
                    PushHeartBeatService.class);
            intent.putExtra("msg", msg);
            intent.putExtra("msg_id", pushMsgId);
            XApplication.getContext().startService(intent);
        } else {
            NeoLog.info("MessagePusher", "mObserver != null");
            // If the listener has been collected, get returns null and the message is dropped
            // without starting the service.
            ValueListener listener = observer.get();
            NeoLog.info("MessagePusher", "listener == " + listener);
            if (listener != null) {
                listener.onEventUpdate(msg, pushMsgId, 0);
            }
        }
    }
}
