/*
 * Restarts NeoPushService when a package whose data string contains cn.dradaria.neopush has been
 * replaced, and ignores every other broadcast.
 */
package cn.dradaria.neopush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.service.NeoPushService;

public class PackageChangeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null){
            PushLog.info("RebootReceiver onReceive ="+intent.getAction());
            if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())&&intent.getDataString() != null
                    && intent.getDataString().contains("cn.dradaria.neopush")){

                // The received intent is swapped for a new explicit one carrying the restart
                // action, so the service gets none of the original extras or data.
                intent = new Intent("cn.dradaria.neopush.RESTART_PUSH_SERVICE");
                intent.setClass(context, NeoPushService.class);
                context.startService(intent);

            }
        }
    }
}
