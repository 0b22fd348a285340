/*
 * After the app has been replaced by an update, tells the user and tries to bring PlayerActivity
 * back. A notification is posted only when notifications are permitted and the channel is not
 * blocked. A direct startActivity is tried only when canReopen allows it. Failures on either path
 * are logged rather than thrown, so one path failing does not stop the other.
 */
package com.tortanex.player;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

final class ApkUpdateRelaunch {
  private static final String CHANNEL = "app-updates";
  private static final int NOTIFICATION_ID = 305;

  private ApkUpdateRelaunch() {}

  static boolean canReopen(Context context) {
    // Below API 29 reopening is always attempted; on 29 and later it requires the overlay
    // permission.
    return Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(context);
  }

  static boolean canNotify(Context context) {
    // From API 33, posting needs the runtime POST_NOTIFICATIONS permission.
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return manager.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static void complete(Context context) {
    Intent reopen =
        new Intent(context, PlayerActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    try {
      if (canNotify(context)) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
            new NotificationChannel(
                CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                reopen,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
        // Reusing NOTIFICATION_ID replaces any earlier update notification, and
        // dismissNotification cancels this same id.
        manager.notify(
            NOTIFICATION_ID,
            new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("TortaNex update installed")
                .setContentText("Tap to open the updated game.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
      }
    } catch (RuntimeException failure) {
      Log.d("TortaNexUpdates", "Could not show the update notification", failure);
    }
    // The direct launch is tried even when a notification was posted, so the notification can
    // remain as a fallback.
    if (canReopen(context)) {
      try {
        context.startActivity(reopen);
      } catch (RuntimeException failure) {
        Log.d("TortaNexUpdates", "Android deferred reopening TortaNex", failure);
      }
    }
  }

  static void dismissNotification(Context context) {
    context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
  }
}
