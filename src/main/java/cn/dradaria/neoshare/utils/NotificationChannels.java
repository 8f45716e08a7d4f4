/*
 * Registers notification channels with the system NotificationManager. On API levels below O every
 * method returns without effect. Three single-channel helpers share createChannel with low
 * importance. createMessageChannels registers four high-importance "MESSAGE" channels in one
 * batch. Their ids encode the combination of settings: "_s" keeps the default sound, and "_v"
 * turns on vibration.
 */
package cn.dradaria.neoshare.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.dradaria.neoshare.XApplication;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannels {

    public static void createUpdateChannel() {
        createChannel("updateApkId", "UPDATE APK", NotificationManager.IMPORTANCE_LOW);
    }

    public static void createGameModeChannel() {
        createChannel("gameModeId", "GAME MODE", NotificationManager.IMPORTANCE_LOW);
    }

    public static void createCommonChannel() {
        createChannel("commonId", "COMMON", NotificationManager.IMPORTANCE_LOW);
    }

    public static void createMessageChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        long[] vibratePattern = new long[]{0, 100, 100, 150};
        List<NotificationChannel> channels = new ArrayList<>();
        NotificationManager manager = (NotificationManager)XApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationChannel channel = new NotificationChannel("messageId", "MESSAGE",
                NotificationManager.IMPORTANCE_HIGH);
        // Passing null to setSound silences the channel. The "_s" channels skip this call and keep
        // the default sound.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(true);
        channels.add(channel);

        channel = new NotificationChannel("messageId_v", "MESSAGE",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.enableVibration(true);
        // Same pattern as the pre-O builder: no delay, vibrate 100 ms, pause 100 ms, vibrate 150
        // ms.
        channel.setVibrationPattern(vibratePattern);
        channel.enableLights(true);
        channels.add(channel);

        channel = new NotificationChannel("messageId_s", "MESSAGE",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        channel.enableLights(true);
        channels.add(channel);

        channel = new NotificationChannel("messageId_s_v", "MESSAGE",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setVibrationPattern(vibratePattern);
        channel.enableLights(true);
        channels.add(channel);

        // All four are created in one call. Once a channel id exists on a device, the platform
        // keeps its user-facing sound, vibration and importance settings, so later edits here do
        // not change existing channels.
        manager.createNotificationChannels(channels);
    }

    /**
     * Shared by the three single-channel helpers; the channel gets only an id, a visible name and
     * an importance.
     */
    private static void createChannel(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) XApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        manager.createNotificationChannel(channel);
    }
}
