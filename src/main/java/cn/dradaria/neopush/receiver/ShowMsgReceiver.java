/*
 * Forwards the system's once-a-minute time-tick broadcast to NeoPushService: on each tick it
 * starts that service with an intent whose action is "RECEVE_BROAD_CAST" and whose
 * BROADCAST_ACTION extra carries the original action, and it ignores any other action or a null
 * context or intent.
 */
package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ShowMsgReceiver extends BroadcastReceiver {
    long lastTickTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }
        if(Intent.ACTION_TIME_TICK.equals(intent.getAction())){
            Intent newIntent = new Intent("RECEVE_BROAD_CAST");
            newIntent.setComponent(new ComponentName(context.getPackageName(),"cn.dradaria.neopush.service.NeoPushService"));
            newIntent.putExtra("BROADCAST_ACTION", intent.getAction());
            context.startService(newIntent);
        }
    }

}
