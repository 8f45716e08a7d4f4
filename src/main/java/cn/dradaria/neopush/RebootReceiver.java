/*
 * Handles device boot and the morning wake-up action. After boot it starts NeoPushService with the
 * restart action and arms the morning alarm through PingTimer. On the morning wake-up action it
 * starts the ping alarm only when the push connection is down. A null intent is ignored.
 */
package cn.dradaria.neopush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.timers.PingTimer;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            PushLog.info("RebootReceiver onReceive =" + intent.getAction());
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent mIntent = new Intent("cn.dradaria.neopush.RESTART_PUSH_SERVICE");
                mIntent.setClass(context, NeoPushService.class);
                context.startService(mIntent);
                PingTimer.INSTACE.startMorningCall(context);
            } else if ("cn.dradaria.neopush.CHECK_UPDATE".equals(intent.getAction())) {

            } else if ("cn.dradaria.neopush.MORNING_WAKEUP".equals(intent.getAction())) {
                PushLog.infoTag("wren", "MORNING_WAKEUP");
                // An already connected push session needs no ping alarm, so this wake-up then does
                // nothing.
                if (!AppUtil.isPushConnected(context)) {
                    PingTimer.INSTACE.startPingAlarm(context, false);
                }
            }
        }
    }

}
