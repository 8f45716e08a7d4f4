package cn.dradaria.neopush.timers;

import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.DeviceInfo;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.message.ByteValue;

/** Pings the push connection on a timer, and has the service reconnect when a check finds it closed. */
public class RepingTask {
    private static final RepingTask INSTANCE = new RepingTask();

    public static RepingTask getInstance() {
        return INSTANCE;
    }

    /** The reping check fired: a connection that closed meanwhile is reconnected. */
    public void startReping(Context context) {
        if (!NeoPushSocketManager.INSTANCE.isConnect()) {
            PushLog.info("reping check: not connected, reconnect");
            Intent intent = new Intent("cn.dradaria.neopush.RECONNECT");
            intent.setComponent(AppUtil.getServiceComponent(context));
            context.startService(intent);
        }
    }

    /** Pings the server now. */
    public void reping(Context context) {
        NeoPushSocketManager.INSTANCE.sendPing(new ByteValue(DeviceInfo.getNetworkType(context)));
    }
}
