/*
 * Schedules and delivers reminder notifications for upcoming trip visits. scheduleUpcomingEvents
 * reads visit rows and computes each reminder time. For each one it registers an elapsed-realtime
 * alarm whose explicit broadcast carries the text, a notice id and a nested navigation intent
 * under VIEW_INTENT. When that alarm fires, onReceive turns the broadcast into a notification
 * whose tap opens GuideVoyageActivity with the same extras. openVisitView later unpacks
 * VIEW_INTENT to open the trip destination. scheduleEventAlarm cancels through an intent built by
 * the same buildEventIntent, so it addresses the same per-voyage EVR intent.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.os.SystemClock;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.poi.NotificationQueries;
import com.velbevik.tools.AlarmUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventVisitReceiver extends BroadcastReceiver {

    /**
     * Receives alarm-fired events. Handles boot-completed by starting the
     * event service, and the event action by posting the visit notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms set with AlarmManager do not survive a reboot; on boot this only hands off to
        // EventIntentService and posts no notification.
        if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
            EventIntentService.startAction(context, 12);
            return;
        }

        // Only the action built by buildEventIntent, the package name plus .action.EVR, is
        // handled, compared without regard to case; any other action is ignored.
        String expectedAction = context.getPackageName() + ".action.EVR";
        if (!expectedAction.equalsIgnoreCase(intent.getAction())) {
            return;
        }

        try {
            // The title is read from resources here rather than from the broadcast extras.
            final String appTitle = context.getString(R.string.app_icone_name);
            final String messageBody = intent.getStringExtra("body_key");

            final Intent deepLink = new Intent(context, GuideVoyageActivity.class);
            deepLink.putExtra("fbMode", 112564);

            // The per-row notice id is both the notification id and the id passed to
            // createPendingIntent, so a later reminder with the same notice id replaces the one
            // shown; it is -1 when absent.
            final int broadcastId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
            deepLink.putExtra("BRODCAST_INFO_NOTIFICATION_ID", broadcastId);
            deepLink.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));
            deepLink.putExtra("title_key", appTitle);
            deepLink.putExtra("body_key", messageBody);
            // VIEW_INTENT must hold an Intent: a missing extra or another Parcelable makes the
            // cast or getIntExtra throw, and the catch below then logs and posts nothing.
            final Parcelable viewIntent = intent.getParcelableExtra("VIEW_INTENT");
            deepLink.putExtra("VIEW_INTENT", viewIntent);
            deepLink.putExtra("VOYAGE_ID", ((Intent) viewIntent).getIntExtra("VOYAGE_ID", -1));

            // The notification is posted on ALERT_CHANNEL_1, whose name comes from the Event
            // string.
            NotificationHelper.createChannel(context.getString(R.string.Event), "ALERT_CHANNEL_1", false, context)
                    .notify(broadcastId,
                            NotificationHelper.buildNotification(appTitle, messageBody, "ALERT_CHANNEL_1",
                                    NotificationHelper.createPendingIntent(deepLink, broadcastId, context), context)
                                    .build());
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Schedules the reminder notifications for all upcoming visits by walking
     * the visits query, computing each visit's absolute epoch, and registering
     * a broadcast with AlarmManager that fires as many minutes before the visit
     * as the "minutes" field of the reminder JSON metadata gives.
     */
    public static void scheduleUpcomingEvents(DatabaseAccess databaseAccess) {
        // try-with-resources closes the cursor even when the loop throws, and a null cursor is
        // allowed because the loop condition checks for it.
        try (Cursor cursor = NotificationQueries.queryUpcomingVisits(databaseAccess)) {
            AppSettings appSettings = AppSettings.getInstance(databaseAccess.context);
            // With no locale the tag stays empty, so no translation is ever chosen and the plain
            // text field is used.
            String languageTag = appSettings.locale != null ?
                    appSettings.locale.getLanguage() : "";

            // One Calendar is reused across rows; each row resets it with setTimeInMillis before
            // adding days and setting the time.
            final Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat timeFormat = IsoDateFormats.newTime12Format();

            while (cursor != null && cursor.moveToNext()) {
                try {
                    // As used here, column 5 holds the reminder JSON, 4 the notice id, 0 the base
                    // date, 1 the day number, 2 the start time, 3 the activity name and 6 to 11
                    // the navigation values.
                    String metadataStr = cursor.getString(5);
                    if (TextUtils2.isBlank(metadataStr)) continue;

                    JSONObject metadata = new JSONObject(metadataStr);
                    // Lead time in seconds; a missing or non-numeric minutes value gives 0 and the
                    // row is skipped. Example: minutes 15 gives 900 s.
                    long noticeTimeSec = metadata.optLong("minutes") * 60L;
                    if (noticeTimeSec <= 0L) continue;

                    int noticeId = cursor.getInt(4);

                    calendar.setTimeInMillis(DateUtil.convertTimeZone(cursor.getLong(0), true));

                    // Day 1 is the base date and day n adds n-1 days; add on DAY_OF_WEEK rolls the
                    // whole date. Example: base on the 10th with day 3 gives the 12th.
                    int dayNumber = cursor.getInt(1);
                    if (dayNumber > 1) {
                        calendar.add(Calendar.DAY_OF_WEEK, dayNumber - 1);
                    }

                    // Only hour and minute of the 12-hour start time are copied; seconds and
                    // milliseconds keep the base value. A blank time keeps the base time, and an
                    // unparseable one throws so the catch below skips the row.
                    String startTimeStr = cursor.getString(2);
                    if (!TextUtils2.isBlank(startTimeStr)) {
                        Date startTime = timeFormat.parse(startTimeStr);
                        if (startTime != null) {
                            Calendar timeCal = Calendar.getInstance();
                            timeCal.setTimeInMillis(startTime.getTime());
                            calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                        }
                    }

                    long diff = EventIntentService.millisSince(calendar.getTimeInMillis());
                    // A row is skipped when diff is negative or shorter than the lead time in
                    // milliseconds.
                    if (diff < 0 || diff < noticeTimeSec * 1000L) continue;

                    // Example: diff 3,600,000 ms with a 15-minute lead gives 3,600,000 - 900,000 =
                    // 2,700,000 ms, so the alarm fires 45 minutes from now.
                    long offsetMs = diff - noticeTimeSec * 1000L;
                    // The offset is added to elapsedRealtime to match the ELAPSED_REALTIME_WAKEUP
                    // clock, which a later change of the wall clock does not move.
                    long triggerAt = SystemClock.elapsedRealtime() + offsetMs;

                    String body = null;
                    // Text is chosen in this order: the translation for the device language when
                    // present and non-blank, then the text field, then an empty string.
                    if (metadata.has("translations")) {
                        JSONObject translations = metadata.optJSONObject("translations");
                        if (translations != null && translations.length() > 0
                                && !TextUtils2.isBlank(languageTag)
                                && translations.has(languageTag)) {
                            body = translations.optString(languageTag);
                        }
                    }
                    if (TextUtils2.isBlank(body)) {
                        body = TextUtils2.emptyIfNull(metadata.optString("text"));
                    }

                    // These extras are read back by openVisitView. IS_ORGANIZETRIP is true for a
                    // positive column 11 or for travel type default_new in any case.
                    Intent navIntent = new Intent();
                    String travelType = cursor.getString(7);
                    navIntent.putExtra("APP_NAME", cursor.getString(8));
                    navIntent.putExtra("IS_ORGANIZETRIP", cursor.getInt(11) > 0 || "default_new".equalsIgnoreCase(travelType));
                    navIntent.putExtra("CURRENT_DEST_ID", cursor.getInt(10));
                    navIntent.putExtra("VOYAGE_ID", cursor.getInt(6));
                    navIntent.putExtra("DAY_NUMBER", dayNumber);
                    navIntent.putExtra("DEST_PK", cursor.getInt(9));
                    navIntent.putExtra("TRAVEL_TYPE", travelType);

                    Context ctx = databaseAccess.context;
                    // The placeholders are replaced literally; a null activity name makes replace
                    // throw and the row is skipped.
                    body = body.replace("[Activity Name]", cursor.getString(3));
                    body = body.replace("[minutes]", metadata.optLong("minutes") + "");

                    // NOTIFICATION_ID is fixed at 145 for every visit, while
                    // BRODCAST_INFO_NOTIFICATION_ID carries the per-row notice id that onReceive
                    // uses.
                    Intent receiverIntent = buildEventIntent(cursor.getInt(6), ctx);
                    receiverIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", noticeId);
                    receiverIntent.putExtra("TITLE_KEY", ctx.getString(R.string.app_icone_name));
                    receiverIntent.putExtra("body_key", body);
                    receiverIntent.putExtra("VIEW_INTENT", navIntent);
                    receiverIntent.putExtra("NOTIFICATION_ID", 145);

                    // The same notice id yields the same PendingIntent, and FLAG_UPDATE_CURRENT
                    // overwrites its extras with this row's values.
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, noticeId, receiverIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    CommonUtils.setAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                } catch (Exception loopEx) {
                    // A failing row is logged and skipped, so the remaining visits still get their
                    // alarms.
                    ExceptionReporter.logException(loopEx, false);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Builds an explicit intent addressed to this receiver.
     */
    private static Intent buildEventIntent(int voyageId, Context context) {
        // VOYAGE_ID is put on the intent itself, so the custom filterEquals can tell voyages
        // apart.
        return VoyageIntentFactory.createVoyageIntent(voyageId, context.getPackageName() + ".action.EVR", EventVisitReceiver.class, context);
    }

    /**
     * Cancels the pending event-visit alarm of the given voyage.
     */
    public static void scheduleEventAlarm(int voyageCode, Context context) {
        AlarmUtils.cancelAlarm(buildEventIntent(voyageCode, context), context);
    }

    /**
     * Opens the trip view described by the VIEW_INTENT extra of the
     * notification intent.
     */
    public static void openVisitView(BaseMainMtripActivity activity, Intent receiverIntent) {
        // A missing VIEW_INTENT makes this a no-op; missing inner extras fall back to -1, false or
        // null.
        Intent nav = receiverIntent.getParcelableExtra("VIEW_INTENT");
        if (nav != null) {
            TravelHelper.openTripDestination(activity,
                    R.id.myTripRL,
                    nav.getStringExtra("APP_NAME"),
                    nav.getBooleanExtra("IS_ORGANIZETRIP", false),
                    nav.getIntExtra("CURRENT_DEST_ID", -1),
                    nav.getIntExtra("VOYAGE_ID", -1),
                    nav.getIntExtra("DAY_NUMBER", -1),
                    nav.getIntExtra("DEST_PK", -1),
                    nav.getStringExtra("TRAVEL_TYPE"),
                    false);
        }
    }
}
