/*
 * Cancels an alarm registered with the system AlarmManager for a given broadcast intent, quietly
 * ignoring a missing service or any exception.
 */
package com.velbevik.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class AlarmUtils {

    public static void cancelAlarm(Intent intent, Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            // Only an alarm whose PendingIntent used the same intent and request code -1 matches
            // and is cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        } catch (Exception exception) {
            // there is nothing to do
        }

    }
}
