/*
 * Provides the notification helpers for FlashlightService. getNotificationManager gets the system
 * manager and, on Oreo and later, registers a low-importance channel. getNotification builds the
 * foreground notification on that channel; tapping it starts FlashlightService again with the
 * widget id. On Oreo a channel must exist before a notification on it is shown, and the service
 * meets this by calling getNotificationManager in onCreate, which runs before doWork calls
 * getNotification.
 */
package com.zaltara.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class Utils {
    /**
     * Computed once when the class loads, since the device's SDK level doesn't change while the
     * process runs.
     */
    private static final boolean isOreo = Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O;

    private static final String NOTIFICATION_CHANNEL_ID = "flashlight_channel_0";

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager;

        if (isOreo) {
            notificationManager = context.getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) context
                    .getSystemService(
                            Context.NOTIFICATION_SERVICE
                    );
        }
        // In Android Oreo, you must register your NotificationChannel with the system. This is
        // required, even if you're using one of the pre-defined channels.
        // Create or update.
        if (isOreo) {
            CharSequence name = context.getString(R.string.app_name);
            // Low importance shows the notification without making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                            importance);

            if (notificationManager != null) {
                // Any exception from creating the channel is swallowed, so the caller still gets
                // the manager back.
                try {
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                }
            }
        }
        return notificationManager;
    }

    public static Notification getNotification(int widgetId, Context context, String title, String text, int
            notificationDrawable) {
        NotificationCompat.Builder builder;
        Intent intent =
                new Intent(context, FlashlightService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent and
        // replaces its widget id extra each time; after a call for widget 5, a tap starts the
        // service with id 5.
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }

        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(notificationDrawable)
                .setOngoing(false)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
    }

}
