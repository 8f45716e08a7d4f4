/*
 * Builds a Notification suited to the running API level. On O and later it uses the platform
 * builder bound to a channel id. Below O it uses the NotificationCompat builder and applies sound,
 * vibration and light defaults. Both paths set the same small and large icons, a timestamp,
 * auto-cancel, an optional title, text, ticker and content intent, and the sort key "z0". Each
 * private builder rechecks the version and returns null if called at the wrong level. The channel
 * path also returns null for an empty channel id, so callers may receive null.
 */
package cn.dradaria.neoshare.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class NotificationBuilder {



    /**
     * sound and vibrate only affect the pre-O path; on O and later the channel's own settings
     * govern them. channelId is ignored below O.
     */
    public static Notification buildNotification(String channelId, String title, String text, String ticker,
                                                 boolean sound, boolean vibrate, boolean autoCancel, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return buildChannelNotification(channelId, title, text, ticker, autoCancel, intent);
        } else {
            return buildLegacyNotification(title, text, ticker, sound, vibrate, autoCancel, intent);
        }
    }

    private static Notification buildChannelNotification(String channelId, String title, String text,
                                                         String ticker, boolean autoCancel, PendingIntent intent) {
        // TextUtils.isEmpty covers null as well as "", so both yield a null notification.
        if (TextUtils.isEmpty(channelId)) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;

        // This always registers the "updateApkId" channel, whatever channelId is passed. Any other
        // id depends on its channel already existing for the notification to be shown.
        NotificationChannels.createUpdateChannel();

        Notification.Builder mNotifyBuilder = new Notification.Builder(XApplication.getContext(),
                channelId);

        mNotifyBuilder.setSmallIcon(R.drawable.xxss_icon_small);
        // The large icon is decoded from resources anew on every call.
        Bitmap bm = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(),
                R.drawable.xxss);
        mNotifyBuilder.setLargeIcon(bm);
        mNotifyBuilder.setWhen(System.currentTimeMillis());

        mNotifyBuilder.setAutoCancel(autoCancel);
        // Empty strings are skipped, leaving the builder's defaults in place.
        if (!TextUtils.isEmpty(title)) {
            mNotifyBuilder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(text)) {
            mNotifyBuilder.setContentText(text);
        }
        if (!TextUtils.isEmpty(ticker)) {
            mNotifyBuilder.setTicker(ticker);
        }
        if (intent != null) {
            mNotifyBuilder.setContentIntent(intent);
        }

        // Every channel notification gets the same extras bundle and sort key "z0". The platform
        // orders notifications by sort key.
        Bundle extras = new Bundle();
        extras.putString("nubiaSort", "Notify");
        mNotifyBuilder.setExtras(extras);

        mNotifyBuilder.setSortKey("z0");

        return mNotifyBuilder.build();
    }

    private static Notification buildLegacyNotification(String title, String text, String ticker,
                                                        boolean sound, boolean vibrate, boolean autoCancel, PendingIntent intent) {
        // Returns null on O and later, where a channel is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return null;

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                XApplication.getContext());

        // Without sound, only the lights default is kept, and setSound(null) clears any sound.
        if (sound) {
            mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        } else {
            mNotifyBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            mNotifyBuilder.setSound(null);
        }
        if (vibrate) {
            // Entries alternate wait and vibrate durations in milliseconds: no delay, vibrate 100,
            // pause 100, vibrate 150.
            mNotifyBuilder.setVibrate(new long[] {
                    0, 100, 100, 150
            });
        }
        // On Lollipop and later, unless the AccountPrefs ROM check returns true, this uses the
        // small icon plus a decoded large icon. Otherwise the full drawable serves as the small
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AccountPrefs.isNubiaV3Rom()) {
            mNotifyBuilder.setSmallIcon(R.drawable.xxss_icon_small);
            Bitmap bm = BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(), R.drawable.xxss);
            mNotifyBuilder.setLargeIcon(bm);
        } else {
            mNotifyBuilder.setSmallIcon(R.drawable.xxss);
        }
        mNotifyBuilder.setWhen(System.currentTimeMillis());

        mNotifyBuilder.setAutoCancel(autoCancel);

        if (!TextUtils.isEmpty(title)) {
            mNotifyBuilder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(text)) {
            mNotifyBuilder.setContentText(text);
        }
        if (!TextUtils.isEmpty(ticker)) {
            mNotifyBuilder.setTicker(ticker);
        }
        if (intent != null) {
            mNotifyBuilder.setContentIntent(intent);
        }
        // Sort key and the "Notify" group are only applied from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotifyBuilder.setSortKey("z0");
            mNotifyBuilder.setGroup("Notify");
        }

        return mNotifyBuilder.build();
    }
}
