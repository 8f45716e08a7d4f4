/*
 * Buffers outgoing WorkingMessage objects in an unbounded blocking queue that a
 * WorkingMessageDispatcher thread, built around that same queue, drains. startSending asks any
 * earlier dispatcher to quit before starting a new one, and the queue itself is never replaced or
 * cleared here.
 */
package cn.dradaria.neoshare.im;

import cn.dradaria.neoshare.utils.NeoLog;

import java.util.concurrent.LinkedBlockingQueue;

public class OutgoingMessageQueue {

    private WorkingMessageDispatcher sendThread;
    private final LinkedBlockingQueue<WorkingMessage> queue = new LinkedBlockingQueue<WorkingMessage>();
    private final String tag = OutgoingMessageQueue.class.getSimpleName();


    public void startSending() {

        stopSending();
        sendThread = new WorkingMessageDispatcher(queue);
        sendThread.start();
    }

    public void stopSending() {
        if (sendThread != null)
            sendThread.quit();
    }

    public void enqueue(WorkingMessage message) {
        NeoLog.debug(tag, "add msgId：" + message.getMsgId());
        queue.add(message);
    }

}
