package cn.dradaria.neoshare.utils;

import android.os.Handler;
import android.os.Message;

/** Sends a message with a what, and maybe an object, to a handler; a null handler is skipped. */
public class HandlerUtil {

    public static void postMessage(Handler handler, int what) {
        postObjectMessage(handler, what, null);
    }

    public static void postObjectMessage(Handler handler, int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }

    /** Ahead of the messages already waiting. */
    public static void postObjectNow(Handler handler, int what, Object obj) {
        if (handler != null) {
            handler.sendMessageAtFrontOfQueue(Message.obtain(handler, what, obj));
        }
    }
}
