/*
 * Lazily creates one shared sender whose constructor builds an OutgoingMessageQueue and starts it
 * sending; enqueue and retry both hand the message to that same queue.
 */
package cn.dradaria.neoshare.im;

public class ImSendManager {
    private static ImSendManager instance;

    private OutgoingMessageQueue manager;

    private ImSendManager() {
        manager = new OutgoingMessageQueue();
        manager.startSending();
    }

    public static synchronized ImSendManager getInstance() {
        if (instance == null) {
            instance = new ImSendManager();
        }
        return instance;
    }

    public void enqueue(WorkingMessage msg) {
        if (manager != null) {
            manager.enqueue(msg);
        }
    }

    public void retry(WorkingMessage msg) {
        if (manager != null) {
            manager.enqueue(msg);
        }
    }
}
