/*
 * Hosts an UpgradeWork delegate in a started service, used before Android O and, from O on, when
 * the configured listener is a CodeMessage. Each start command first posts the foreground
 * notification built from the icon and title extras, then hands the intent to the delegate. When
 * the delegate reports through onUpdate, the service stops itself, and onDestroy tears the
 * delegate down.
 */
package cn.dradaria.upgrade.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

public class UpgradeService extends Service implements UpgradeWork.UpgradeCallback {

  static final String NOTIFICATION_ICON = "notification_icon";
  static final String NOTIFICATION_TITLE = "notification_title";

  private UpgradeWork delegate = new UpgradeWork();

  @Override public void onCreate() {
    super.onCreate();
    delegate.setListener(this);
    delegate.start(this, "UpgradeService");
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification is posted before the intent is handled so that a service launched by
    // startForegroundService enters the foreground promptly.
    showForegroundNotification(intent);

    delegate.handleIntent(intent);
    // START_STICKY lets the system restart the service after it is killed, possibly with a null
    // intent, and showForegroundNotification skips its work in that case.
    return Service.START_STICKY;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    delegate.destroy();
  }

  @Override public void onUpdate() {
    stopSelf();
  }

  @Override public IBinder onBind(Intent intent) {
    // Binding is not offered; this service is reached only through start intents.
    return null;
  }

  @SuppressLint("NewApi")
  private void showForegroundNotification(Intent intent) {
    if (intent != null && UpgradeLauncher.isOreoOrLater()) {
      // A missing icon extra reads as 0 and a missing title reads as null.
      int icon = intent.getIntExtra(UpgradeService.NOTIFICATION_ICON, 0);
      String title = intent.getStringExtra(UpgradeService.NOTIFICATION_TITLE);

      String id = "UpgradeService";
      // IMPORTANCE_NONE asks that this channel's notifications not be shown. Creating a channel
      // again with an existing id does not add a second one, so repeated start commands reuse a
      // single channel.
      NotificationChannel channel = new NotificationChannel(id, id,
          NotificationManager.IMPORTANCE_NONE);
      channel.setLightColor(Color.BLUE);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      ((NotificationManager)(getSystemService(Context.NOTIFICATION_SERVICE)))
          .createNotificationChannel(channel);

      Notification notification = new Notification.Builder(this, id)
          .setOngoing(true)
          .setSmallIcon(icon)
          .setContentTitle(title)
          .setPriority(Notification.PRIORITY_HIGH)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setContentIntent(null).build();

      // Id 1 is reused, so each start command replaces the same foreground notification instead of
      // adding another.
      startForeground(1, notification);
    }
  }
}
