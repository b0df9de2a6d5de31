/*
 * Helpers for posting notifications through the platform NotificationManager and for managing the
 * app's single default channel. getNotificationBuilder first makes sure the channel exists on
 * Android 8 and later. It then returns a compat builder bound to that channel ID, so a caller such
 * as ReminderReceiver passes its light, sound and vibration choices in one call.
 */
package com.priralor.android.outlooksyncm.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.priralor.android.outlooksyncm.R;

public class NotificationUtil {

    // Notification data
    public static final int DAILY_BONUS_NOTIFICATION_ID = 1;

    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";

    /**
     * Posting with an ID already in use replaces that notification.
     */
    public static void showNotification(Context context, Notification notification, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context, int lightColor, Uri soundUri, boolean enableVibration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createDefaultNotificationChannel(context, lightColor, soundUri, enableVibration);
        }
        // The builder uses the same channel ID resource as the channel created above, and below
        // Android 8 the compat builder ignores it.
        return new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
    }

    /**
     * Re-creating an existing channel ID does not apply new sound, vibration or light settings. So
     * the values passed here take effect only the first time, or after
     * deleteDefaultNotificationChannel.
     */
    public static void createDefaultNotificationChannel(Context context, int lightColor, Uri soundUri, boolean enableVibration) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = context.getString(R.string.app_name);

        NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), name, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableVibration(enableVibration);
        // A color of 0 leaves lights at the channel default.
        if (lightColor != 0) {
            mChannel.enableLights(true);
            mChannel.setLightColor(lightColor);
        }
        // A null URI leaves the channel's default notification sound.
        if (soundUri != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(soundUri, audioAttributes);
        }

        mNotificationManager.createNotificationChannel(mChannel);
    }

    public static void deleteDefaultNotificationChannel(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(
                context.getString(R.string.default_notification_channel_id));
        // Does nothing if the channel was never created.
        if (notificationChannel != null) {
            mNotificationManager.deleteNotificationChannel(notificationChannel.getId());
        }
    }
}
