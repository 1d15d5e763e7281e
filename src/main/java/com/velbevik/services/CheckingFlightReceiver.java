/*
 * Builds, shows and clears flight check-in reminders for a voyage. scheduleAlarms reads the
 * voyage's plane legs from the database and sets one wall-clock alarm. Its broadcast carries the
 * flight's title, text, start time, transport id and check-in link. onReceive turns that broadcast
 * into a notification that opens BookingActivity, then sets a second, elapsed-time alarm whose
 * CANCEL_NOTIFICATION broadcast comes back to onReceive and removes that notification by the same
 * transport id. cancelAlarms drops pending CFR and CFRL alarms for a voyage, and openFromJson
 * routes a JSON payload, with the voyage_id and transport_id keys the CFRL branch writes, to the
 * voyage screens.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.tools.AlarmUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.fragment.travel.TravelUtils;
import com.velbevik.view.travel.TravelHelper;
import com.velbevik.view.web.BookingActivity;
import com.tahiti.R;

import org.json.JSONObject;

/**
 * Broadcast receiver for - Flight Check In Online
 */
public class CheckingFlightReceiver extends BroadcastReceiver {

    /**
     * Only delegates to MapManager.resetAll; the class keeps no state of its own.
     */
    public static void clearAll() {
        MapManager.resetAll();
    }

    /**
     * Builds the CFRL and CFR intents through VoyageIntentFactory with this receiver as target and
     * hands each to AlarmUtils.cancelAlarm. PendingIntent matching ignores extras, so the extras
     * added when scheduling do not affect the match.
     */
    public static void cancelAlarms(int voyageID, Context mContext) {
        Intent alarmIntent = VoyageIntentFactory.createVoyageIntent(voyageID, mContext
                .getPackageName() + ".action.CFRL", CheckingFlightReceiver.class, mContext);
        AlarmUtils.cancelAlarm(alarmIntent, mContext);
        alarmIntent = VoyageIntentFactory.createVoyageIntent(voyageID, mContext
                .getPackageName() + ".action.CFR", CheckingFlightReceiver.class, mContext);
        AlarmUtils.cancelAlarm(alarmIntent, mContext);

    }

    /**
     * Sets the online check-in reminder (CFR) of the voyage's next flight that has a check-in link
     * for the app language and whose check-in is still to open: at the airline's opening,
     * pre_check_in_time hours (24 by default) before departure. Its notification opens the
     * check-in page. cancelAlarms cancels it, so it uses the same intent and request code.
     */
    public static void scheduleAlarms(int voyageID, DatabaseAccess db) {
        final Context context = db.context;
        // Column 1 is zstartdate_tzr, or zstartdate when that is null. Rows are plane legs in
        // ascending start order, so the loop meets the earliest flight first.
        try (Cursor c = db.rawQuery("select zvisits, ifnull(zstartdate_tzr, zstartdate) from zdestinations where zvoyageid = ? "
                + " and ztransport_type = 'Plane' order by zstartdate asc", new String[]{String.valueOf(voyageID)})) {
            while (c != null && c.moveToNext()) {
                // zvisits holds the flight as JSON. A parse failure jumps to the catch and ends
                // the scan without scheduling anything.
                final JSONObject flight = new JSONObject(c.getString(0));
                final String url = AirlineCheckInLinks.getCheckInLink(context, flight);
                final int hours = AirlineCheckInLinks.getPreCheckInTime(flight);
                // The long literal keeps hours times 3600000 out of int overflow. For example, a
                // start of 200,000,000 ms with hours 24 gives an opening of 200,000,000 minus
                // 86,400,000, which is 113,600,000.
                final long opening = c.getLong(1) - hours * 3600000L;
                // Flights with no link, or whose opening time has already passed, are skipped. A
                // voyage whose check-ins have all opened therefore gets no alarm.
                if (TextUtils2.isBlank(url) || opening <= System.currentTimeMillis()) {
                    continue;
                }
                Intent alarm = VoyageIntentFactory.createVoyageIntent(voyageID, context.getPackageName() + ".action.CFR",
                        CheckingFlightReceiver.class, context);
                alarm.putExtra("TITLE_KEY", TravelUtils.getTransportTitle(flight, context));
                alarm.putExtra("body_key", context.getString(R.string.Flight_check_in_is_available_STRING_hours_before_departure, "" + hours));
                alarm.putExtra("START_DATE_TZR", c.getLong(1));
                alarm.putExtra("TRANSPORT_ID_KET", flight.optInt("id"));
                alarm.putExtra("ONLINE_CHECKING_URL", url);
                // FLAG_UPDATE_CURRENT writes these extras into any existing matching PendingIntent
                // instead of keeping the old ones.
                PendingIntent sender = PendingIntent.getBroadcast(context, -1, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
                CommonUtils.setAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC_WAKEUP, opening, sender);
                // Only the first eligible flight gets an alarm; later legs are not scheduled by
                // this call.
                return;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Opens the transport or voyage referenced by the JSON payload.
     */
    public static void openFromJson(String jsonData, BaseParseActivity
            baseParseActivity) {
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(jsonData);
            // optString also turns numeric JSON values into strings, so int ids, as the CFRL
            // branch writes them, parse here as well. -1 is the fallback passed to toInt.
            int transportID = TextUtils2.toInt(jsonObject.optString("transport_id"), -1);
            int voyageID = TextUtils2.toInt(jsonObject.optString("voyage_id"), -1);
            // A positive voyage with a positive transport reloads the voyage at that transport. A
            // positive voyage alone only logs a voyage view. Any other case does nothing.
            if (voyageID > 0 && transportID > 0) {
                TravelHelper.reloadVoyage(baseParseActivity, voyageID, transportID);
            } else if (voyageID > 0) {
                ActivityUtils.logVoyageView(voyageID, baseParseActivity);
            }

        } catch (Exception ex) {
            // Malformed JSON is logged and otherwise ignored.
            ExceptionReporter.logException(ex, false);
        }
    }


    /**
     * Posts a one-shot CANCEL_NOTIFICATION broadcast back to this receiver, carrying the
     * notification id. That id is also the request code, so each transport gets its own
     * PendingIntent. Because of ELAPSED_REALTIME_WAKEUP, alarmTimeUTC is read as milliseconds
     * since boot, which is how onReceive computes it.
     */
    private static void scheduleAlarm(Context context, int voyageID, long alarmTimeUTC) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        {
            Intent alarmIntent = new Intent(context,
                    CheckingFlightReceiver.class);
            alarmIntent.setAction(
                    context.getPackageName() + ".action.CANCEL_NOTIFICATION");
            alarmIntent.putExtra("NOTIFICATION_ID", voyageID);
            PendingIntent sender = PendingIntent.getBroadcast(
                    context, voyageID, alarmIntent, PendingIntent
                            .FLAG_UPDATE_CURRENT | PendingIntent
                            .FLAG_ONE_SHOT);
            // Cancels the shown notification when the alarm goes off.
            CommonUtils.setAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeUTC, sender);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are prefixed with the package name and compared ignoring case. This branch
        // removes the notification whose id scheduleAlarm stored, using -1 when the extra is
        // absent.
        if ((context.getPackageName() + ".action.CANCEL_NOTIFICATION")
                .equalsIgnoreCase(intent.getAction())) {
            NotificationHelper.cancelById(
                    context, intent.getIntExtra("NOTIFICATION_ID", -1));
        } else if (android.content.Intent.ACTION_BOOT_COMPLETED
                .equalsIgnoreCase(intent.getAction())) {
            // AlarmManager drops its alarms at reboot; this branch only hands off to
            // EventIntentService with code 10.
            EventIntentService.startAction(context, 10);

        } else if ((context.getPackageName() + ".action.CFR")
                .equalsIgnoreCase(intent.getAction())) {
            // get the name of the event to include in notification
            String titleKey = intent
                    .getStringExtra("TITLE_KEY");
            String defaultTextKey = intent.getStringExtra("body_key");
            String onlineCheckingURL;
            // -1 when the extra is absent.
            final long flightStartTime = intent.getLongExtra("START_DATE_TZR", -1);
            // The transport id doubles as the notification id, so a repeat broadcast for the same
            // flight replaces its notification. It is 0 when the extra is missing.
            int notificationId = intent
                    .getIntExtra("TRANSPORT_ID_KET", 0);
            onlineCheckingURL = intent.getStringExtra("ONLINE_CHECKING_URL");
            // intent to load the WebVeiw
            Intent bookingIntent = new Intent(context, BookingActivity.class);
            bookingIntent.putExtra("fbMode", 1125);

            bookingIntent.putExtra("TRANSPORT_ID_KET", notificationId);
            bookingIntent.putExtra("NOTIFICATION_ID", notificationId);
            bookingIntent.putExtra("url_web_view_key", onlineCheckingURL);
            bookingIntent.putExtra("title_key", titleKey);
            bookingIntent.putExtra("is_load_web_view_key", true);
            bookingIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", defaultTextKey);
            // Packs the id and the link as id###url; for example, id 42 with link L gives 42###L.
            bookingIntent.putExtra("BRODCAST_INFO_INTENT",
                    notificationId + "###" + onlineCheckingURL);

            // The same PendingIntent serves as the tap target and as the Online check-in action
            // button, so both open the check-in page.
            PendingIntent contentIntent = NotificationHelper
                    .createPendingIntent(bookingIntent, 0, context);
            // The channel ALERT_CHANNEL_1 is labelled with the Alert string, and the notify call
            // keys the notification by notificationId.
            NotificationHelper.createChannel(
                    context.getString(R.string
                            .Alert), "ALERT_CHANNEL_1", true, context)
                    .notify(notificationId, NotificationHelper.buildNotification(
                            titleKey, defaultTextKey,
                            "ALERT_CHANNEL_1", contentIntent,
                            context).addAction(
                            R.drawable.flight_notification,
                            context.getString(R.string
                                    .Online_check_in), contentIntent).build());
            // The notification is removed one hour after departure: millisSince gives seconds.
            // notificationId becomes the id the cancel broadcast removes, matching the id used by
            // notify.
            scheduleAlarm(context, notificationId,
                    SystemClock.elapsedRealtime()
                            + EventIntentService.millisSince
                            (flightStartTime
                                    + 3600000L) * 1000L);

        } else if ((context.getPackageName() + ".action.CFRL")
                .equalsIgnoreCase(intent.getAction())) {
            // get the name of the event to include in notification
            String titleKey = intent
                    .getStringExtra("TITLE_KEY");
            String defaultTextKey = intent.getStringExtra("body_key");
            final long flightStartTime = intent.getLongExtra("START_DATE_TZR", -1);
            int notificationId = intent
                    .getIntExtra("TRANSPORT_ID_KET", 0);
            // intent to load the WebVeiw
            Intent bookingIntent = new Intent(context, BookingActivity.class);
            // Unlike CFR, this branch reads no check-in link. BookingActivity gets fbMode 171255
            // and an encoded voyage and transport payload instead.
            bookingIntent.putExtra("fbMode", 171255);
            bookingIntent.putExtra("TRANSPORT_ID_KET", notificationId);
            bookingIntent.putExtra("NOTIFICATION_ID", notificationId);
            bookingIntent.putExtra("title_key", titleKey);
            bookingIntent.putExtra("is_load_web_view_key", true);
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {

                // VOYAGE_ID falls back to -1, which openFromJson treats as no voyage.
                jsonObject.put("voyage_id", intent.getIntExtra("VOYAGE_ID", -1));
                jsonObject.put("transport_id", notificationId);
                // The payload string goes through AppSettings.getStringSimple before it is stored.
                // A failure inside this try is logged, and the branch still goes on to post the
                // notification.
                bookingIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings
                        .getInstance(context).getStringSimple(jsonObject
                                .toString()));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

            bookingIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", defaultTextKey);
            bookingIntent.putExtra("TRANSPORT_ID_KET", notificationId);

            bookingIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings
                    .getInstance(context)
                    .getStringSimple(jsonObject.toString()));

            PendingIntent contentIntent = NotificationHelper
                    .createPendingIntent(bookingIntent, 0, context);
            NotificationHelper.createChannel(
                    context.getString(R.string
                            .Alert), "ALERT_CHANNEL_1", true, context)
                    .notify(notificationId, NotificationHelper.buildNotification(
                            titleKey, defaultTextKey,
                            "ALERT_CHANNEL_1", contentIntent,
                            context).addAction(
                            R.drawable.flight_notification,
                            context.getString(R.string
                                    .Online_check_in), contentIntent).build());
            // Same dismissal, one hour after departure, as in the CFR branch.
            scheduleAlarm(context, notificationId,
                    SystemClock.elapsedRealtime()
                            + EventIntentService.millisSince
                            (flightStartTime
                                    + 3600000L) * 1000L);

        }
    }
}
