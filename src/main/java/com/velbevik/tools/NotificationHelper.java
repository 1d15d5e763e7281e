/*
 * Creates notification channels and NotificationCompat builders that share the app's accent color
 * and icon. Target intents are wrapped in a PendingIntent whose back stack starts at the splash
 * activity, and posted notifications can be cancelled. On Android 8 and later, a notification
 * built with a channel key is shown only once that channel exists, which createChannel ensures.
 * The cancel methods catch exceptions and pass them to ExceptionReporter.
 */
package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.tahiti.R;

public final class NotificationHelper {

    public static NotificationCompat.Builder buildNotification(String contentTitle, String contentText, String channelKey,
                                        PendingIntent contentPendingIntent, Context context) {
        // The body text doubles as the expanded big-text content.
        return buildNotificationWithChannel(contentTitle, contentText, contentText, channelKey, contentPendingIntent, context);
    }

    public static NotificationManager createChannel(final String channelName, final String channelKey, final boolean isWarning, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is created only on Android 8 or later and only if none exists for the key, so
        // later calls never change an existing channel's name or importance.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelKey) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelKey, channelName, isWarning ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            // For these three keys, matched ignoring case, the sound is removed and importance is
            // set to low, overriding the isWarning choice.
            if ("DL_CHANNEL_2".equalsIgnoreCase(channelKey) || "UPDATE_CHANNEL_2".equalsIgnoreCase(channelKey) || "LOC_CHANNEL_2".equalsIgnoreCase(channelKey)) {
                notificationChannel.setSound(null, null);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
            notificationChannel.setDescription(channelName);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The manager is returned even when no channel was created, and it may be null.
        return notificationManager;
    }

    public static NotificationCompat.Builder buildNotificationWithChannel(String contentTitle, String contentText, String contentInfo, String channelKey,
                                                   PendingIntent contentPendingIntent, Context context) {

        // Auto-cancel dismisses the notification when it is tapped.
        NotificationCompat.Builder builder = newBuilder(channelKey, context)
                .setSmallIcon(R.drawable.online_checking_notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);

        builder.setContentIntent(contentPendingIntent);

        return builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentInfo))
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

    }

    public static NotificationCompat.Builder newBuilder(String channelKey, Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelKey);
        builder.setColor(ContextCompat.getColor(context, R.color.mainColor));
        return builder;
    }

    public static void cancelAll(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception exception) {
            ExceptionReporter.logException(exception, false);
        }
    }

    public static PendingIntent createPendingIntent(Intent intent, int requestCode, Context context) {
        // The splash activity and its declared parent stack form the back stack beneath the given
        // intent. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has
        // the same request code.
        return androidx.core.app.TaskStackBuilder.create(context).addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class)).addNextIntent(intent).getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelFromPayload(String payload, Context context) {
        if (payload != null && context != null) {
            int notificationId;
            // Only the part before the first "###" is parsed as the notification id, so "42###x"
            // cancels id 42.
            String[] split = payload.split("###");
            notificationId = TextUtils2.toInt(split[0], -1);
            // An id that cannot be parsed falls back to -1 and is skipped, so an actual id of -1
            // is never cancelled through a payload.
            if (notificationId == -1) {
                return;
            }
            cancelById(context, notificationId);
        }
    }

    public static void cancelById(Context context, int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } catch (Exception exception) {
            ExceptionReporter.logException(exception, false);
        }
    }

}
