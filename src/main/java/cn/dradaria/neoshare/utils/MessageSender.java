package cn.dradaria.neoshare.utils;

import android.os.Handler;
import android.os.Message;

/** The messages of {@link HandlerUtil} under the name some screens use, with a delayed form. */
public class MessageSender extends HandlerUtil {

    public static void send(Handler handler, int what, Object obj) {
        postObjectMessage(handler, what, obj);
    }

    public static void sendMessage(Handler handler, int what, Object obj) {
        postObjectMessage(handler, what, obj);
    }

    public static void sendDelayed(Handler handler, int what, long delayMillis) {
        if (handler != null) {
            handler.sendMessageDelayed(Message.obtain(handler, what), delayMillis);
        }
    }
}
