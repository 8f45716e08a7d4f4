package cn.dradaria.neopush.timers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.RebootReceiver;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.strategy.WakeupConfiguration;

import java.util.Calendar;

/**
 * The push alarms: the ping alarm wakes the service to reconnect while the screen is off, the
 * reping check follows a ping that needs an answer, and the morning call wakes the push at 7:00.
 */
public enum PingTimer {
    INSTACE;

    /** How long a ping may go unanswered before the reping starts. */
    public static final long REPING_CHECK_DELAY = 10 * 1000L;

    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context.getApplicationContext(), NeoPushService.class);
        return PendingIntent.getService(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sets the ping alarm at the wake-up strategy's interval (in seconds): the screen-off one, or
     * the screen-on one when {@code screenOn} is set.
     */
    public void startPingAlarm(Context context, boolean screenOn) {
        WakeupConfiguration config = WakeupConfiguration.getInstance();
        long interval = screenOn ? config.getOnInterval(context) : config.getOffInterval(context);
        PushLog.info("startPingAlarm in " + interval + " s");
        alarms(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L,
                serviceIntent(context, "cn.dradaria.neopush.PING_TIMER"));
    }

    public void stopPingAlarm(Context context) {
        alarms(context).cancel(serviceIntent(context, "cn.dradaria.neopush.PING_TIMER"));
    }

    public void startRepingCheckAlarm(Context context) {
        alarms(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPING_CHECK_DELAY,
                serviceIntent(context, "cn.dradaria.neopush.REPING_CHECK_TIMER"));
    }

    public void stopRepingCheckAlarm(Context context) {
        alarms(context).cancel(serviceIntent(context, "cn.dradaria.neopush.REPING_CHECK_TIMER"));
    }

    /** Wakes the push at the next 7:00 with a MORNING_WAKEUP broadcast to the reboot receiver. */
    public void startMorningCall(Context context) {
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 7);
        morning.set(Calendar.MINUTE, 0);
        morning.set(Calendar.SECOND, 0);
        morning.set(Calendar.MILLISECOND, 0);
        if (morning.getTimeInMillis() <= System.currentTimeMillis()) {
            morning.add(Calendar.DAY_OF_MONTH, 1);
        }
        Intent intent = new Intent("cn.dradaria.neopush.MORNING_WAKEUP");
        intent.setClass(context.getApplicationContext(), RebootReceiver.class);
        alarms(context).set(AlarmManager.RTC_WAKEUP, morning.getTimeInMillis(),
                PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
