package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Screen on, off and unlock, handed to the push service as ShowMsgReceiver hands the time tick. */
public class PhoneScreenStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        Intent newIntent = new Intent("RECEVE_BROAD_CAST");
        newIntent.setComponent(new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService"));
        newIntent.putExtra("BROADCAST_ACTION", intent.getAction());
        context.startService(newIntent);
    }
}
