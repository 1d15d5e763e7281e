/*
 * Keeps two cruise reminders per voyage: a return-to-ship route alarm (action CR) and a
 * return-to-saved-location trip alarm (action CR.T). Each schedule call first cancels its own
 * alarm, stores the alarm time in AppSettings under a per-voyage key, and sets a wall-clock alarm
 * whose broadcast carries the target point as a coordinate string. The getters read those keys
 * back. When an alarm fires, onReceive posts a notification that opens GuideVoyageActivity with
 * that coordinate string. Both kinds share request code 143 and notification id 143 and differ
 * only by action, so a trip notification replaces a route notification that is still showing.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AlarmUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.tahiti.R;

import java.util.Calendar;

/**
 * Broadcast receiver for cruise mode: return-to-ship and return-to-saved-location notifications.
 */
public class CruiseReceiver extends BroadcastReceiver {

    /**
     * Returns the stored route alarm time in ms, or -1 for a non-positive id or when nothing is
     * stored. For example, voyage 7 is read from key.SAVE_TIME_7.
     */
    public static long getSaveTime(int voyageId, Context mContext) {
        if (voyageId <= 0) {
            return -1;
        }
        return AppSettings.getInstance(mContext).getLong(saveTimeKey(voyageId), -1L);
    }

    private static String saveTimeKey(int voyageId) {
        return "key.SAVE_TIME_" + voyageId;
    }

    /**
     * Same for the trip alarm, under key.SAVE_TIME_T_TIME_ plus the id. For positive ids, only
     * digits follow key.SAVE_TIME_ in the route key, so the two keys never collide.
     */
    public static long getSavedTripTime(int voyageId, Context mContext) {
        if (voyageId <= 0) {
            return -1;
        }
        return AppSettings.getInstance(mContext).getLong(savedTripTimeKey(voyageId), -1L);
    }

    private static String savedTripTimeKey(int voyageId) {
        return "key.SAVE_TIME_T_TIME_" + voyageId;
    }

    public static void scheduleRouteAlarm(int voyageID, long timeMillis, org.mapsforge.geo.GeoPoint mapMode, Context context) {
        try {
            // Cancelling first also clears the stored route time. If mapMode is null, the
            // exception on the next line is caught and logged, and no stale time remains.
            cancelRouteAlarm(voyageID, context);
            Intent intent = routeIntent(voyageID, context);
            intent.putExtra("BRODCAST_INFO_INTENT", mapMode.toCoordinateString());
            AlarmManager alarmManager;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            // Request code 143 and the routeIntent action must match those in cancelRouteAlarm, or
            // the cancel there would not find this alarm; extras play no part in that match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 143, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            // The Calendar round trip returns timeMillis unchanged.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            // Stored before the alarm is set; getSaveTime reports it from here on.
            saveTime(timeMillis, voyageID, context);
            alarmManager.cancel(pendingIntent);
            CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void cancelRouteAlarm(int voyageID, Context context) {
        clearSaveTime(voyageID, context);
        AlarmManager alarmManager;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // getBroadcast with the same request code and an equal intent yields the scheduled
        // PendingIntent, which AlarmManager.cancel then removes. The stored time was already
        // cleared above, even when no AlarmManager is available.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 143, routeIntent(voyageID, context),
            PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Scheduling and both cancel paths build the route intent here, so they stay equal.
     */
    private static Intent routeIntent(int voyageID, Context context) {
        return VoyageIntentFactory.createVoyageIntent(voyageID, context.getPackageName()
            + ".action.CR", CruiseReceiver.class, context);
    }

    private static void saveTime(long time, int voyageID, Context context) {
        AppSettings.getInstance(context).putLong(saveTimeKey(voyageID), time);
    }

    private static void clearSaveTime(int voyageID, Context context) {
        AppSettings.getInstance(context).removeKey(saveTimeKey(voyageID));
    }

    // Cruise Map Mode Schedule Alarm function with Time Param
    public static void scheduleSavedTripAlarm(int voyageID, long timeMillis, org.mapsforge.geo.GeoPoint mapMode, Context context) {
        try {
            // Mirrors scheduleRouteAlarm with the CR.T intent and the trip time key. It uses the
            // same request code 143 and differs from the route alarm only by action.
            cancelSavedTripAlarm(voyageID, context);
            Intent intent = savedTripIntent(voyageID, context);
            intent.putExtra("BRODCAST_INFO_INTENT", mapMode.toCoordinateString());
            AlarmManager alarmManager;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 143, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            // Only the trip key is written; the route's save time stays with the route alarm.
            AppSettings.getInstance(context).putLong(savedTripTimeKey(voyageID), timeMillis);
            alarmManager.cancel(pendingIntent);
            CommonUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void cancelSavedTripAlarm(int voyageID, Context context) {
        // Clears the trip time first, so it is gone even when no AlarmManager is available.
        clearSavedTripTime(voyageID, context);
        AlarmManager alarmManager;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 143, savedTripIntent(voyageID,
            context), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private static Intent savedTripIntent(int voyageID, Context context) {
        return VoyageIntentFactory.createVoyageIntent(voyageID, context.getPackageName()
            + ".action.CR.T", CruiseReceiver.class, context);
    }

    private static void clearSavedTripTime(int voyageID, Context context) {
        AppSettings.getInstance(context).removeKey(savedTripTimeKey(voyageID));
    }

    public static void cancelRoute(int voyageID, Context context) {
        // Unlike cancelRouteAlarm, this hands the route intent to AlarmUtils.cancelAlarm and has
        // no AlarmManager null check here.
        clearSaveTime(voyageID, context);
        AlarmUtils.cancelAlarm(routeIntent(voyageID, context), context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ((context.getPackageName()
                + ".action.CR").equalsIgnoreCase(intent.getAction())) {
                // The coordinate string set at scheduling is forwarded to GuideVoyageActivity,
                // with 143 also passed as NOTIFICATION_ID.
                String intentExtraInformationNotification = intent.getStringExtra("BRODCAST_INFO_INTENT");
                // Alarm was fired, send a notification
                String contentTitle = context.getString(R.string.Cruise);
                String contentText = context.getString(R.string.It_s_time_to_head_back_to_your_ship__);
                Intent notificationIntent = new Intent(context, GuideVoyageActivity.class);
                notificationIntent.putExtra("fbMode", 1122356);
                notificationIntent.putExtra("BRODCAST_INFO_INTENT", intentExtraInformationNotification);
                notificationIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 143);
                notificationIntent.putExtra("NOTIFICATION_ID", 143);
                notificationIntent.putExtra("title_key", contentTitle);
                notificationIntent.setAction(Intent.ACTION_VIEW);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                // closes activities above an existing GuideVoyageActivity in its task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = NotificationHelper.createPendingIntent(notificationIntent, 0, context);
                NotificationHelper.createChannel(context.getString(R.string
                    .Route), "ALERT_SHIP_1", true, context)
                    .notify(143, NotificationHelper.buildNotification(contentTitle, contentText,
                        "ALERT_SHIP_1", contentIntent, context).build());
            } else if ((context.getPackageName()
                + ".action.CR.T").equalsIgnoreCase(intent.getAction())) {
                // CR.T differs in title, text and fbMode 1122357, and does not set ACTION_VIEW. It
                // posts under the same id 143 and channel ALERT_SHIP_1.
                String tripNotificationInformation = intent.getStringExtra("BRODCAST_INFO_INTENT");
                // Alarm was fired, send a notification
                String contentTitle = context.getString(R.string.app_icone_name);
                String contentText = context.getString(R.string.It_s_time_to_head_back_to_your_saved_location__);
                Intent notificationIntent = new Intent(context, GuideVoyageActivity.class);
                notificationIntent.putExtra("fbMode", 1122357);
                notificationIntent.putExtra("BRODCAST_INFO_INTENT", tripNotificationInformation);
                notificationIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 143);
                notificationIntent.putExtra("NOTIFICATION_ID", 143);
                notificationIntent.putExtra("title_key", contentTitle);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = NotificationHelper.createPendingIntent(notificationIntent, 0, context);
                NotificationHelper.createChannel(context.getString(R.string
                    .Route), "ALERT_SHIP_1", true, context).notify(143,
                    NotificationHelper.buildNotification(contentTitle, contentText, "ALERT_SHIP_1", contentIntent,
                        context).build());
            }
        } catch (Exception e) {
            // Any failure is logged and the broadcast is dropped without a notification.
            ExceptionReporter.logException(e, false);
        }
    }

}
