/*
 * Receives this app's alarm and notification broadcasts and holds the static routines that create
 * them. scheduleNotifications walks the schedule-notification rows, fills each message's
 * placeholders, works out a fire time, saves a NotificationRecord and sets an alarm that returns
 * to onReceive as the SCHEDULER action, which posts the notification and marks its row fired.
 * scheduleNextGeofence sets a pair of alarms that return as SCHEDUL.GEOFENCE and
 * SCHEDUL.GEOFENCE.off, and onGeofenceTransition posts the notifications whose SKUs match the
 * triggering geofences. resetSchedule and rescheduleVoyage undo both by rebuilding the same
 * intents through VoyageIntentFactory and removing geofences keyed by notification SKUs.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.api.NotificationWriter;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.notification.NotificationRecord;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.NotificationQueries;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AlarmUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Placeholder;
import com.velbevik.util.DateUtil;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Declares no fields: every static helper receives its Context or DatabaseAccess as an argument,
 * so nothing carries over from one broadcast to the next except what is stored in the database,
 * the alarm manager and the geofence service.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Dispatches on the intent action, with each action string built as the package name plus a
     * fixed suffix and compared case-insensitively. Four suffixes are handled:
     * CANCEL_NOTIFICATION, SCHEDUL.GEOFENCE, SCHEDUL.GEOFENCE.off and SCHEDULER. An intent whose
     * action matches none of them, or has no action at all, falls through every branch and does
     * nothing.
     */
    @Override
    public void onReceive(final Context _context, Intent intent) {
        // Prefixing with getPackageName keeps the action unique to this application, so another
        // app's action with the same suffix does not match.
        final String action = _context.getPackageName() + ".action.CANCEL_NOTIFICATION";
        if (action.equalsIgnoreCase(intent.getAction())) {
            // A missing NOTIFICATION_ID extra yields -1, which is passed to cancelById unchanged.
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
            NotificationHelper.cancelById(_context, notificationId);
        } else {
            // SCHEDUL GEOFENCE
            if ((_context.getPackageName() + ".action.SCHEDUL.GEOFENCE").equalsIgnoreCase(intent.getAction())) {
                // The voyage id comes from the VOYAGE_ID extra, or -1 when the extra is absent.
                LocationService.startWithRequestCode( intent.getIntExtra("VOYAGE_ID", -1), _context);
            } else {

                // SCHEDUL GEOFENCE off
                if ((_context.getPackageName() + ".action.SCHEDUL.GEOFENCE.off").equalsIgnoreCase(intent.getAction())) {
                    // The off intent is created by scheduleNextGeofence with voyage id -1, so this
                    // branch reads no extras and only calls LocationService.startTracking.
                    LocationService.startTracking( _context);
                } else {

                    // Handles the alarms set by scheduleNotifications, whose extras are TITLE_KEY,
                    // body_key, NOTIFICATION_ID, NOTIFICATION_SKU and
                    // BRODCAST_INFO_NOTIFICATION_RD. scheduleNotifications does not put
                    // ONLINE_CHECKING_URL, so for those alarms url is null.
                    if ((_context.getPackageName() + ".action.SCHEDULER").equalsIgnoreCase(intent.getAction())) {

                        String title = intent.getStringExtra("TITLE_KEY");
                        String contents = intent.getStringExtra("body_key");
                        // Defaults to 0 here, unlike the -1 default in the cancel branch; the id
                        // is reused as the notification id and as the request code of the tap
                        // intent.
                        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
                        String url = intent.getStringExtra("ONLINE_CHECKING_URL");

                        // Tapping the notification opens GuideVoyageActivity with the extras below
                        // rather than broadcasting again.
                        Intent broadcastIntent = new Intent(_context, GuideVoyageActivity.class);

                        broadcastIntent.putExtra("fbMode", 11251125);
                        broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                        broadcastIntent.putExtra("url_web_view_key", url);
                        broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", contents);
                        broadcastIntent.putExtra("is_load_web_view_key", true);
                        // Forwards the encoded action JSON that scheduleNotifications stored under
                        // this key, so the activity can act on the same voyage_id, action and
                        // action_item.
                        broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));

                        broadcastIntent.setAction(Intent.ACTION_VIEW);
                        broadcastIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                        // non-Activity context such as a receiver; CLEAR_TOP reuses an existing
                        // GuideVoyageActivity in the task instead of stacking another.
                        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Build notification
                        String channel = "ALERT_SCHEDULER_1";

                        String channelNotificationText = _context.getString(R.string.Alert);
                        // The channel is created or reused before notify so the notification has a
                        // channel on Android versions that require one. Posting with
                        // notificationId means a later notification for the same SKU, which hashes
                        // to the same id, replaces the earlier one.
                        NotificationHelper.createChannel(channelNotificationText, channel, true, _context)
                                .notify(notificationId, NotificationHelper.buildNotification(
                                        title, contents,
                                        channel,
                                        NotificationHelper.createPendingIntent(broadcastIntent, notificationId, _context)
                                        , _context).build());
                        // The SKU identifies the notification row; when it is blank no database
                        // update or history save takes place.
                        final String sku = intent.getStringExtra("NOTIFICATION_SKU");
                        if (!TextUtils2.isBlank(sku)) {

                            // Database reads and writes run in doInBackground off the main thread,
                            // while onPostExecute runs on the main thread and hands the record to
                            // NotificationWriter.
                            new AsyncTask<Void, Void, NotificationRecord>() {

                                @Override
                                protected NotificationRecord doInBackground(Void... params) {
                                    return loadRecord();
                                }

                                // Quotes the SKU, marks the row fired, then loads the matching
                                // records and returns the first one. An empty result or any
                                // exception gives null, which onPostExecute treats as nothing to
                                // save.
                                private NotificationRecord loadRecord() {
                                    try {
                                        ArrayList<NotificationRecord> rds;
                                        SuggestionDao dao = SuggestionDao.getInstance(_context);
                                        // quoteLiteral wraps the SKU in single quotes and doubles
                                        // embedded ones, the same form joinRequestIds builds for a
                                        // list, so the NotificationQueries helpers receive one or
                                        // many quoted values in the same shape.
                                        String _sku = quoteLiteral(sku);
                                        NotificationQueries.markFired(_sku, dao);
                                        rds = NotificationQueries.loadNotificationItems( _sku,  dao);
                                        // Only the first record is used when several rows share
                                        // the SKU.
                                        if (!rds.isEmpty()) {
                                            return rds.get(0);
                                        }
                                    } catch (Exception e) {
                                        ExceptionReporter.logException(e, false);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(NotificationRecord notification2) {
                                    super.onPostExecute(notification2);
                                    // Saves only when a record was found and the task was not
                                    // cancelled before it finished.
                                    if (notification2 != null && !isCancelled()) {
                                        NotificationWriter.saveNotification(notification2, _context);
                                    }
                                }
                            }.execute();

                        }

                    }
                }
            }

        }
    }

    /**
     * Resets the voyage's notification rows, removes its geofences and cancels both of its alarms,
     * in that order. All steps share one try, so an exception in one is logged and the steps after
     * it are skipped.
     */
    public static void resetSchedule(int voyageId, DatabaseAccess access) {
        try {
            NotificationQueries.resetVoyageNotifications(voyageId, access);
            // The SKU list for geofence removal is read after the reset call, so it reflects
            // whatever rows that call leaves in place.
            cancelGeofences(voyageId, access.context);
            cancelSchedulerIntents(voyageId, access.context);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Geofence request ids are notification SKUs; onGeofenceTransition relies on the same mapping
     * when it looks records up by request id.
     */
    private static void cancelGeofences(int voyageId, Context context) {
        ArrayList<String> requestIds = NotificationQueries.loadSkus(voyageId,  SuggestionDao.getInstance(context));
        GeofenceManager.removeGeofences(requestIds,  context);
   }

    /**
     * Cancels the SCHEDULER and SCHEDUL.GEOFENCE alarms by rebuilding their intents through the
     * same factory used when they were set, so the cancel intents carry the same action and target
     * class.
     */
    private static void cancelSchedulerIntents(int voyageId, Context applicationContext) {
        Intent schedulerIntent = createSchedulerIntent(voyageId, applicationContext);
        AlarmUtils.cancelAlarm( schedulerIntent, applicationContext);
        Intent geofencingIntent = createGeofenceIntent(voyageId, applicationContext);
        AlarmUtils.cancelAlarm(geofencingIntent, applicationContext);
      
    }

    /**
     * Builds the voyage's SCHEDULER intent aimed back at this receiver; scheduleNotifications adds
     * extras to it, and cancelSchedulerIntents rebuilds it without extras to cancel.
     */
    private static Intent createSchedulerIntent(int voyageId, Context context) {
        return VoyageIntentFactory.createVoyageIntent(voyageId,
                context.getPackageName() + ".action.SCHEDULER",
                NotificationReceiver.class,
                context);
    }

    /**
     * Builds the voyage's SCHEDUL.GEOFENCE intent aimed back at this receiver, used both to set
     * the alarm in scheduleNextGeofence and to cancel it.
     */
    private static Intent createGeofenceIntent(int voyageId, Context context) {
        return VoyageIntentFactory.createVoyageIntent(voyageId,
                context.getPackageName() + ".action.SCHEDUL.GEOFENCE",
                NotificationReceiver.class,
                context);
    }

    /**
     * Same sequence as resetSchedule, except the rows go through clearVoyageNotifications instead
     * of resetVoyageNotifications; an exception in any step is logged and the rest are skipped.
     */
    public static void rescheduleVoyage(int voyageId, DatabaseAccess access) {
        try {
            NotificationQueries.clearVoyageNotifications(voyageId, access);
            cancelGeofences(voyageId, access.context);
            cancelSchedulerIntents(voyageId, access.context);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Schedules one alarm per qualifying row for voyage trip, or for all voyages when trip is -1,
     * taking each row's voyage id from ZVOYAGE_ZIDMTRIP. Each row is handled in its own try, so a
     * bad row is logged and skipped. Records are committed and the voyage is flagged scheduled
     * only after the whole cursor is read. An exception outside the loop skips both, and the
     * cursor is closed in finally on every path.
     */
    public static void scheduleNotifications(int trip, DatabaseAccess access) {
        Cursor cursor = null;
        try {
            cursor = ScheduleNotifications.queryScheduleNotifications(trip, access);
            // The voyage is flagged unscheduled before any work, so a run that throws partway
            // leaves it unscheduled; the flag is set to true only after the commit at the end.
            VoyageQueries.setVoyageScheduled( false, access, trip);
            Context context = access.context;
            // Fully qualified because the unqualified GeofenceManager used by cancelGeofences
            // resolves to a different class in this package.
            com.velbevik.dao.services.location.GeofenceManager.setUserGeofenceEnabled(context, false);
            AppSettings settings = AppSettings.getInstance(context);
            // travelerInfo supplies the values for the [first_name] and [last_name] placeholders
            // and the position stored as each record's userId.
            TravelerInfo travelerInfo = settings.getUserInfo(context);
            int count = cursor != null ? cursor.getCount() : -1;
            Integer.valueOf(count);
            // One time parser is created per call and shared by every convertDateOfDay call in the
            // loop; SimpleDateFormat is not thread-safe, so it is not shared across calls.
            SimpleDateFormat format = IsoDateFormats.newTime24Format();
            // index is only advanced in the branch that skips tracked, cancelled flights.
            int index = 0;
            // A null cursor skips the loop entirely, yet the commit and the scheduled flag still
            // run afterwards.
            while (cursor != null && cursor.moveToNext()) {
                try {
                    // The notification SKU is the key for everything that follows: the record's
                    // sku, the notification id and the PendingIntent request code via md5HashCode,
                    // and the NOTIFICATION_SKU extra.
                    String notifyItem = DatabaseAccess.getString(cursor, "znotificationid");
                    String trigger = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_ZTRIGGER");
                    String text = DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZMESSAGE");
                    String type = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_ZOBJECT");
                    String status = DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZOBJECTSTATUS");

                    DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZNAME");
                    String action = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_ZACTION");
                    String data = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_DATA");
                    // queryType selects the branch below: 1 uses fixed day times, 2 destination
                    // data, 3 accommodation data, and 4 to 7 transport JSON. Any other value skips
                    // the row.
                    int queryType = DatabaseAccess.getIntColumn(cursor, "SCHEDULENOTIFICATION_QUERY_TYPE");
                    String unit = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_ZUNIT");
                    String sendAt = CursorReader.readString(cursor, "ZSCHEDULENOTIFICATION_ZSENDAT");
                    int offset = CursorReader.readInt(cursor, "ZSCHEDULENOTIFICATION_ZOFFSET");

                    // When a single trip is given every row uses it; otherwise a row without a
                    // voyage id reads -1 and is skipped.
                    int voyageId = trip == -1 ? DatabaseAccess.getIntColumn(cursor, "ZVOYAGE_ZIDMTRIP") : trip;

                    if (voyageId == -1) continue;

                    if (TextUtils2.isBlank(notifyItem)) continue;
                    // The voyage's own dates serve only as a fallback for the validity window when
                    // the notification's start or end is not positive.
                    long voyageStart = CursorReader.readLongValue(cursor, "ZVOYAGE_ZSTARTDATE");
                    long voyageEnd = CursorReader.readLongValue(cursor, "ZVOYAGE_ZENDDATE");

                    long start = CursorReader.readLongValue(cursor, "ZSCHEDULENOTIFICATION_ZSTART_DATE");
                    long end = CursorReader.readLongValue(cursor, "ZSCHEDULENOTIFICATION_ZENDDATE");

                    // The common placeholders are filled first. replacePlaceholder returns null
                    // when the text is blank or when it contains the placeholder but the value is
                    // blank, so a message that needs a missing value is dropped instead of showing
                    // the raw tag. For example, "Welcome to [trip_name]" with a blank trip name
                    // skips the row, while "Have a nice trip" passes through unchanged.
                    String notificationText = replacePlaceholder(text, "[account_name]", DatabaseAccess.getString(cursor, "ZGROUPINFO_ACCOUNT_NAME"));
                    if (notificationText == null) {
                        new StringBuilder("S-").append(queryType).append(": skip by [account_name] ");
                        continue;
                    }
                    notificationText = replacePlaceholder(notificationText, "[first_name]", travelerInfo.getDateOfBirth(context));
                    if (notificationText == null) {
                        new StringBuilder("S-").append(queryType).append(": skip by [first_name] ");
                        continue;
                    }
                    notificationText = replacePlaceholder(notificationText, "[last_name]", travelerInfo.getPhoneNumber(context));
                    if (notificationText == null) {
                        new StringBuilder("S-").append(queryType).append(": skip by [last_name] ");
                        continue;
                    }
                    notificationText = replacePlaceholder(notificationText, "[trip_name]", DatabaseAccess.getString(cursor, "ZVOYAGE_ZNAME"));
                    if (notificationText == null) {
                        new StringBuilder("S-").append(queryType).append(": skip by [trip_name] ");
                        continue;
                    } else {
                        // Default priority 500, raised to 2000 for queryType 4 and 1000 for 5 and
                        // 6.
                        int notificationPriority = 500;
                        if (queryType == 4) {
                            notificationPriority = 2000;

                        } else if (queryType == 6 || queryType == 5) {
                            notificationPriority = 1000;
                        }
                        // 09:00 is the default start time of day for queryType 1 and for
                        // time-triggered destinations.
                        String newVar = "09:00";

                        int transportId = -1;
                        int itemId = -1;
                        // defaultTz becomes true only for flights whose departure airport has a
                        // time_zone_region_name; it switches timing from wall-clock millis to a
                        // SystemClock.elapsedRealtime offset.
                        boolean defaultTz = false;
                        // guideSKU is set only by the destination branch and feeds the
                        // open_destination, open_tours_activities and open_subject action extras;
                        // for other types it stays empty.
                        String guideSKU = "";
                        switch (queryType) {

                            // Moves start to 09:00 on its own day and end to 16:00 on its own day,
                            // both through convertDateOfDay.
                            case 1:
                                start = convertDateOfDay(start, newVar, format);
                                end = convertDateOfDay(end, "16:00", format);
                                break;
                            case 2: {
                                // Destination data is one string with fields separated by
                                // "---###---". split drops trailing empty strings, so data made
                                // only of separators gives length 0 and the row is skipped. Data
                                // with fewer than ten fields throws on an index access below, and
                                // the per-row catch logs it and skips the row.
                                String[] info = data.split("---###---");
                                if (info.length <= 0) {
                                    continue;
                                }
                                // Field 0 is the destination name.
                                notificationText = replacePlaceholder(notificationText, "[destination]", info[0]);
                                if (notificationText == null) {
                                    logMissingField("[destination]", text, queryType, data);
                                    continue;
                                }
                                TextUtils2.toDouble(info[1], -500);
                                TextUtils2.toDouble(info[2], -500);
                                // Field 4 becomes guideSKU and field 5 becomes itemId, with -1
                                // when it does not parse.
                                guideSKU = TextUtils2.emptyIfNull(info[4]);

                                itemId = TextUtils2.toInt(info[5], -1);
                                TextUtils2.toInt(info[6], -1);
                                TextUtils2.toDouble(info[7], notificationPriority);
                                TextUtils2.isBlank(info[8]);

                                // Fields 8 and 9 are the opening and closing times. When blank
                                // they default to 09:00 and 16:00 for a time trigger and to 00:00
                                // and 23:59 otherwise; for example, a location trigger with both
                                // blank spans 00:00 of the start day to 23:59 of the end day.
                                String open = info[8];
                                if (!"time".equalsIgnoreCase(trigger)) {
                                    newVar = "00:00";
                                }
                                String timeStart = TextUtils2.defaultIfBlank(open, newVar);
                                String timeEnd = info[9];
                                timeEnd = TextUtils2.defaultIfBlank(timeEnd, "time".equalsIgnoreCase(trigger) ? "16:00" : "23:59");
                                start = convertDateOfDay(start, timeStart, format);
                                end = convertDateOfDay(end, timeEnd, format);
                                break;
                            }
                            case 3: {
                                // Accommodation data uses the same separator: field 0 is the id,
                                // field 1 the name used for both [accommodation_name] and
                                // [hotel_name], fields 2 and 3 the check-in and check-out times,
                                // and fields 8 and 9 the cancellation conditions and benefits.
                                String[] ancInfo = data.split("---###---");
                                if (ancInfo.length <= 0) {
                                    continue;
                                }

                                notificationText = replacePlaceholder(notificationText, "[accommodation_name]", ancInfo[1]);
                                if (notificationText == null) {
                                    logMissingField("[accommodation_name]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[hotel_name]", ancInfo[1]);
                                if (notificationText == null) {
                                    logMissingField("[hotel_name]", text, queryType, data);
                                    continue;
                                }
                                // emptyIfNull does not let a missing time through, because
                                // replacePlaceholder still returns null for a blank value when the
                                // placeholder appears in the text.
                                notificationText = replacePlaceholder(notificationText, "[check_in_time]", TextUtils2.emptyIfNull(ancInfo[2]));
                                if (notificationText == null) {
                                    logMissingField("[check_in_time]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[check_out_time]", TextUtils2.emptyIfNull(ancInfo[3]));
                                if (notificationText == null) {
                                    logMissingField("[check_out_time]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[cancellation_conditions]", ancInfo[8]);
                                if (notificationText == null) {
                                    logMissingField("[cancellation_conditions] << OK removed from acco ", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[benefits]", ancInfo[9]);
                                if (notificationText == null) {
                                    logMissingField("[benefits] << OK removed from acco ", text, queryType, data);
                                    continue;
                                }
                                itemId = TextUtils2.toInt(ancInfo[0], -1);
                                String open, close;
                                open = ancInfo[2];
                                close = ancInfo[3];
                                // Check-in defaults to 12:00 on the start day and check-out to
                                // 09:00 on the end day. For example, blank times on a three-night
                                // stay give start = first day 12:00 and end = last day 09:00.
                                open = TextUtils2.defaultIfBlank(open, "12:00");
                                close = TextUtils2.defaultIfBlank(close, "09:00");
                                start = convertDateOfDay(start, open, format);
                                end = convertDateOfDay(end, close, format);
                                TextUtils2.toDouble(ancInfo[4], -500);
                                TextUtils2.toDouble(ancInfo[5], -500);
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 7: // transports: flight, car rental, train, cruise
                                // Blank data becomes an empty object, so every opt lookup returns
                                // its default: 0 for optInt, "" for optString and null for
                                // optJSONObject. A message that uses any of these placeholders is
                                // then dropped.
                                JSONObject flight;

                                if (!TextUtils2.isBlank(data)) {
                                    flight = new JSONObject(data);
                                } else {
                                    flight = new JSONObject();
                                }
                                transportId = flight.optInt("id");

                                if (queryType == 4) {
                                    // A flight that is both cancelled and tracked is skipped
                                    // entirely, with no record and no alarm.
                                    if (flight.optBoolean("cancelled") && flight.optBoolean("is_tracked")) {
                                        new StringBuilder("NOK Flight canceled :S-")
                                                .append(queryType).append(":")
                                                .append(notifyItem).append(":")
                                                .append(index).append("/")
                                                .append(cursor.getCount()).append(": ").append(notificationText);
                                        index++;
                                        continue;
                                    }
                                }

                                notificationText = replacePlaceholder(notificationText, "[arrival_city]", flight.optString("arrival_city"));
                                if (notificationText == null) {
                                    logMissingField("[arrival_city]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[departure_city]", flight.optString("departure_city"));
                                if (notificationText == null) {
                                    logMissingField("[departure_city]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[flight_number]", flight.optString("flight_number"));
                                if (notificationText == null) {
                                    logMissingField("[flight_number]", text, queryType, data);
                                    continue;
                                }
                                // Ticket, baggage, cancellation and benefit values all come from
                                // the optional user_infos object; when it is absent each value is
                                // null, and any of those placeholders in the text drops the row.
                                JSONObject userInfo = flight.optJSONObject("user_infos");

                                String eticket = null;
                                if (userInfo != null) {
                                    eticket = userInfo.optString("e_ticket");
                                }
                                notificationText = replacePlaceholder(notificationText, "[e_ticket]", eticket);

                                if (notificationText == null) {
                                    logMissingField("[e_ticket]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[baggage_allowance]", userInfo != null ? userInfo.optString("baggage_allowance") : null);
                                if (notificationText == null) {
                                    logMissingField("[baggage_allowance]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[cancellation_conditions]", userInfo != null ? userInfo.optString("cancellation_conditions") : null);
                                if (notificationText == null) {
                                    logMissingField("[cancellation_conditions]", text, queryType, data);
                                    continue;
                                }
                                notificationText = replacePlaceholder(notificationText, "[benefits]", userInfo != null ? userInfo.optString("benefits") : null);
                                if (notificationText == null) {
                                    logMissingField("[benefits]", text, queryType, data);
                                    continue;
                                }

                                // Only queryType 4 can set defaultTz, so car rental, train and
                                // cruise rows always use wall-clock scheduling.
                                if (queryType == 4) {
                                    JSONObject departure = flight.optJSONObject("transport_departure_airport");
                                    defaultTz = departure != null && !TextUtils2.isBlank(departure.optString("time_zone_region_name"));
                                }

                                // The row's object type picks the JSON object whose name fills
                                // [airport_name]. Only the two airport cases set a name, so a
                                // train or car message containing [airport_name] is dropped. A
                                // null type throws from the String switch and the row is skipped
                                // by the per-row catch.
                                String airportName = null;
                                switch (type) {
                                    case "departure_airport":
                                        JSONObject departureAirport = flight.optJSONObject("transport_departure_airport");
                                        if (departureAirport != null) {
                                            airportName = departureAirport.optString("name");
                                            departureAirport.optDouble("latitude", -500);
                                            departureAirport.optDouble("longitude", -500);
                                        }
                                        break;

                                    case "arrival_airport":
                                        JSONObject arrivalAirport = flight.optJSONObject("transport_arrival_airport");
                                        if (arrivalAirport != null) {
                                            airportName = arrivalAirport.optString("name");
                                            arrivalAirport.optDouble("latitude", -500);
                                            arrivalAirport.optDouble("longitude", -500);
                                        }
                                        break;
                                    case "departure_train_station":
                                        JSONObject departureStation = flight.optJSONObject("transport_departure_airport");
                                        if (departureStation != null) {
                                            departureStation.optDouble("latitude", -500);
                                            departureStation.optDouble("longitude", -500);
                                        } else {
                                            flight.optDouble("departure_lat", -500);
                                            flight.optDouble("departure_lng", -500);
                                        }
                                        break;
                                    case "arrival_train_station":
                                        JSONObject arrivalStation = flight.optJSONObject("transport_arrival_airport");
                                        if (arrivalStation != null) {
                                            arrivalStation.optDouble("latitude", -500);
                                            arrivalStation.optDouble("longitude", -500);
                                        } else {
                                            flight.optDouble("arrival_lat", -500);
                                            flight.optDouble("arrival_lng", -500);
                                        }
                                        break;
                                    case "car_rental_pick-up":
                                        flight.optDouble("departure_lat", -500);
                                        flight.optDouble("departure_lng", -500);
                                        break;
                                    case "car_rental_drop-off":
                                        flight.optDouble("arrival_lat", -500);
                                        flight.optDouble("arrival_lng", -500);
                                        break;
                                }
                                notificationText = replacePlaceholder(notificationText, "[airport_name]", airportName);
                                if (notificationText == null) {
                                    logMissingField("[airport_name]", text, queryType, data);
                                    continue;
                                }

                                // Each transport kind fills its own tag: 5 takes
                                // [car_rental_company] from airline_company, 6 takes
                                // [train_number] from transport_number, and 7 takes [cruise_name]
                                // from the ship object's name.
                                if (queryType == 5) {
                                    notificationText = replacePlaceholder(notificationText, "[car_rental_company]", flight.optString("airline_company"));
                                    if (notificationText == null) {
                                        logMissingField("[car_rental_company]", text, queryType, data);
                                        continue;
                                    }
                                }
                                if (queryType == 6) {
                                    notificationText = replacePlaceholder(notificationText, "[train_number]", flight.optString("transport_number"));
                                    if (notificationText == null) {
                                        logMissingField("[train_number]", text, queryType, data);
                                        continue;
                                    }
                                }
                                if (queryType == 7) {
                                    String name = null;
                                    JSONObject ship = flight.optJSONObject("ship");
                                    if (ship != null) {
                                        name = ship.optString("name");
                                    }

                                    notificationText = replacePlaceholder(notificationText, "[cruise_name]", name);
                                    if (notificationText == null) {
                                        logMissingField("[cruise_name]", text, queryType, data);
                                        continue;
                                    }
                                }
                                break;
                            // An unknown queryType is skipped with no record and no alarm.
                            default:
                                continue;
                        }

                        long millisSince;
                        long schedule;
                        final long suffixLabel;

                        // Only time-triggered rows get an alarm. Accommodation rows fire relative
                        // to start for starts or check_in and relative to end otherwise; other
                        // rows fire relative to start for starts or departure and relative to end
                        // otherwise. With defaultTz the base becomes a relative offset from
                        // EventIntentService.millisSince, multiplied by 1000, instead of a
                        // DateUtil.convertTimeZone time.
                        if ("time".equalsIgnoreCase(trigger)) {
                            if (queryType == 3) {
                                if ("starts".equalsIgnoreCase(status) || "check_in".equalsIgnoreCase(status)) {
                                    schedule = DateUtil.convertTimeZone(start, true);
                                } else {
                                    schedule = DateUtil.convertTimeZone(end, true);
                                }
                                millisSince = -1;
                            } else if ("starts".equalsIgnoreCase(status) || "departure".equalsIgnoreCase(status)) {
                                if (!defaultTz) {
                                    schedule = DateUtil.convertTimeZone(start, true);
                                    millisSince = -1;
                                } else {
                                    millisSince = EventIntentService.millisSince(start) * 1000L;
                                    schedule = 0;
                                }
                            } else if (!defaultTz) {
                                schedule = DateUtil.convertTimeZone(end, true);
                                millisSince = -1;
                            } else {
                                millisSince = EventIntentService.millisSince(end) * 1000L;
                                schedule = 0;
                            }
                        } else {
                            // location and status triggers are not scheduled as alarms
                            continue;
                        }

                        // Any unit other than days or hours, including a null one, counts in
                        // minutes.
                        if ("days".equalsIgnoreCase(unit)) {
                            suffixLabel = DateUtils.DAY_IN_MILLIS;
                        } else if ("hours".equalsIgnoreCase(unit)) {
                            suffixLabel = DateUtils.HOUR_IN_MILLIS;

                        } else {
                            suffixLabel = DateUtils.MINUTE_IN_MILLIS;
                        }

                        // "prior" negates the offset. For example, offset 2 with unit hours and
                        // sendAt prior gives -2 × 3,600,000 = -7,200,000 ms, two hours before the
                        // base. The int is promoted to long in the product, so it cannot overflow
                        // an int.
                        int soffset = offset;
                        if ("prior".equalsIgnoreCase(sendAt)) {
                            soffset = -soffset;
                        }
                        long alarmTime = -1;
                        boolean passed;
                        // On the wall-clock path the offset is added to schedule, and the row
                        // counts as passed when the result is earlier than now. On the elapsed
                        // path alarmTime = elapsedRealtime + millisSince + offset, and the row
                        // counts as passed when millisSince is negative or the sum is negative.
                        if (!defaultTz) {
                            Calendar noti = Calendar.getInstance();
                            noti.setTimeInMillis(schedule);
                            noti.setTimeInMillis(noti.getTimeInMillis() + (soffset * suffixLabel));
                            schedule = noti.getTimeInMillis();
                            passed = schedule < System.currentTimeMillis();
                        } else {
                            alarmTime = (SystemClock.elapsedRealtime() + millisSince + (soffset * suffixLabel));
                            passed = millisSince < 0 || alarmTime < 0;
                        }

                        // A notification whose time is already past gets neither a record nor an
                        // alarm.
                        if (passed) continue;

                        JSONObject extra = new JSONObject();
                        extra.put("voyage_id", voyageId);
                        extra.put("action", action);
                        switch (action) {
                            case "open_ancillary":
                                extra.put("action_item", String.format("mtrip://ancillary/%s", DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZACTIONITEM")));
                                break;
                            case "open_contact":
                                extra.put("action_item", "mtrip://contact");
                                break;
                            case "open_destination":
                                extra.put("action_item", String.format("mtrip://guide/%s", guideSKU));
                                break;
                            case "open_tours_activities":
                                extra.put("action_item", guideSKU);
                                break;
                            case "open_subject":
                                extra.put("action_item", String.format("mtrip://subject/%s", DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZACTIONITEM")));
                                extra.put("guide_sku", guideSKU);
                                break;
                            case "open_segment":
                                // open_segment adds accommodation_id for queryType 2, using the
                                // itemId from field 5, and transport_id for 4 to 7; other types
                                // add neither.
                                if (queryType == 2) {
                                    extra.put("accommodation_id", itemId);
                                } else if (queryType == 4 || queryType == 5 || queryType == 6 || queryType == 7) {
                                    extra.put("transport_id", transportId);
                                }

                                break;
                            case "open_web_link":
                                extra.put("action_item", DatabaseAccess.getString(cursor, "ZSCHEDULENOTIFICATION_ZWEBLINK"));

                                break;
                            case "open_app":


                                break;
                        }

                        // A start or end that is not positive falls back to the voyage's dates, so
                        // the validity window covers the whole voyage.
                        if (start <= 0) {
                            start = voyageStart;
                        }
                        if (end <= 0) {
                            end = voyageEnd;
                        }

                        // The validity window is widened by 2 hours on each side, or 5 for
                        // destinations and cruises. For example, a start of 10:00 becomes 08:00,
                        // or 05:00 for those two types. end is only shifted when positive, so an
                        // unknown end stays as read.
                        int beforeShift = -2;
                        int afterShift = 2;
                        if (queryType == 2 || queryType == 7) {
                            beforeShift = -5;
                            afterShift = 5;
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(start);
                        cal.add(Calendar.HOUR, beforeShift);
                        start = cal.getTimeInMillis();
                        if (end > 0) {
                            cal.setTimeInMillis(end);
                            cal.add(Calendar.HOUR, afterShift);
                            end = cal.getTimeInMillis();
                        }

                        // Message and payload pass through settings.getStringSimple before
                        // storage; onGeofenceTransition reads message back with getStringOrNull.
                        // The record is queued with saveOptionally and written by the commit after
                        // the loop.
                        NotificationRecord item = new NotificationRecord();
                        item.sku = notifyItem;
                        item.message = settings.getStringSimple(notificationText);
                        item.userId = travelerInfo.position;
                        item.voyageId = voyageId;
                        item.startDateValidity = start;
                        item.endDateValidity = end;
                        item.data = settings.getStringSimple(extra.toString());
                        item.type = "schedule";
                        IndexImporter.getInstance(context).saveOptionally(item, false);

                        // The id hashed from the SKU is used as both notification id and
                        // PendingIntent request code, so rescheduling the same SKU with
                        // FLAG_UPDATE_CURRENT updates the existing alarm instead of adding
                        // another.
                        int nodificationId = TextUtils2.md5HashCode(notifyItem);
                        Intent broadcastIntent = createSchedulerIntent(voyageId, context);


                        // These extras use the keys that onReceive reads in its SCHEDULER branch.
                        broadcastIntent.putExtra("TITLE_KEY", context.getString(R.string.app_icone_name));
                        broadcastIntent.putExtra("body_key", notificationText);
                        broadcastIntent.putExtra("NOTIFICATION_ID", nodificationId);
                        broadcastIntent.putExtra("NOTIFICATION_SKU", notifyItem);

                        broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppSettings.getInstance(context).getStringSimple(extra.toString()));
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // 0 is AlarmManager.RTC_WAKEUP, a wall-clock type that matches schedule;
                        // ELAPSED_REALTIME_WAKEUP matches alarmTime, which was built from
                        // SystemClock.elapsedRealtime.
                        int type2 = 0;
                        if (defaultTz) {
                            type2 = AlarmManager.ELAPSED_REALTIME_WAKEUP;
                        }
                        alarmTime = (defaultTz ? alarmTime : schedule);
                        CommonUtils.setAlarm(alarmManager, type2, alarmTime, PendingIntent.getBroadcast(context, nodificationId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

            }

            // Commits every record queued in the loop, then marks the voyage scheduled, the
            // counterpart of the false flag set at the start.
            IndexImporter.getInstance(context).commit();
            VoyageQueries.setVoyageScheduled (true, access, trip);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            if (cursor != null) cursor.close();
        }

    }

    private static void logMissingField(String field, String text, int queryType, String data) {
        String.format(ImageUrls.locale, "SQL-%d Missing %s when formating [%s] with data: {%s} ", queryType, field,
                text, data);
    }

    /**
     * Returns null when base is blank, base unchanged when it does not contain field, null when it
     * does but value is blank, and otherwise base with every occurrence replaced. For example,
     * ("Hi [x]", "[x]", "Ana") gives "Hi Ana", ("Hi", "[x]", null) gives "Hi", and ("Hi [x]",
     * "[x]", "") gives null.
     */
    private static String replacePlaceholder(String base, String field, String value) {
        if (TextUtils2.isBlank(base)) return null;
        if (!base.contains(field)) return base;
        if (TextUtils2.isBlank(value)) return null;
        return base.replace(field, value);
    }

    /**
     * Returns base moved to timeOfDay on the same day: the start of day is taken from the
     * converted base, converted back, and the parsed hours and minutes are added. For example, a
     * base on day D with "14:30" gives D 00:00 plus 14 h 30 min. A blank time returns base as is;
     * a parse error is logged and also returns base.
     */
    private static long convertDateOfDay(long base, String timeOfDay, SimpleDateFormat format) {
        if (TextUtils2.isBlank(timeOfDay)) return base;
        try {
            Calendar cal = Calendar.getInstance();
            Date d = format.parse(timeOfDay);
            if (d != null) {
                cal.setTime(d);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);

                long startOfDay = DateUtil.startOfDayMillis(DateUtil.convertTimeZone(base, true));
                cal.setTimeInMillis(DateUtil.convertTimeZone(startOfDay, false));
                cal.add(Calendar.HOUR_OF_DAY, hour);
                cal.add(Calendar.MINUTE, min);
                base = cal.getTimeInMillis();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return base;
    }

    /**
     * Sets the alarm that starts geofence monitoring at the next notification date and the alarm
     * that stops it at the last end date. Without permissions it returns, first sending a voyage
     * update when reschedule is true; with location services off it returns silently. When no date
     * exists for today=false, it tries once more with today=true and reschedule=false.
     */
    public static void scheduleNextGeofence(final boolean today, final int voyageId, final Context context, final boolean reschedule) {
        // Prefers fine, coarse and background location together; when that fails, fine and coarse
        // alone still allow scheduling.
        boolean hasPermissions = PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") && PermissionUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                && PermissionUtils.hasBackgroundLocation(context);
        if (!hasPermissions) {
            hasPermissions = PermissionUtils.hasFineAndCoarse(context);
            if (!hasPermissions) {
                if (reschedule) {
                    SyncBroadcasts.sendVoyageUpdate( context, voyageId);
                }
                return;
            }
        }
        if (!CommonUtils.isLocationEnabled(context)) return;

        new AsyncTask<Void, Void, Long[]>() {

            @Override
            protected Long[] doInBackground(Void... params) {
                return computeDates();
            }

            // Both dates are read in one try, so if either query throws the whole result is null
            // and onPostExecute schedules nothing.
            private Long[] computeDates() {
                try {
                    return new Long[]{
                        NotificationQueries.getNextNotificationDate(today, voyageId, SuggestionDao.getInstance(context)),
                            NotificationQueries.findLastEndDate(SuggestionDao.getInstance(context))
                    };
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long[] scheduleNotifications) {
                super.onPostExecute(scheduleNotifications);
                if (scheduleNotifications != null) {
                    Long nextExecution = scheduleNotifications[0];
                    // When there is no next date, the call with today=false retries with
                    // today=true, and that call stops here, so the retry goes only one level deep.
                    if (isCancelled() || nextExecution == null) {
                        String.format(" Can't schedule the next geofence [isCancelled? %s, isNull? %s today? %s  %s  ] ",
                                isCancelled(),
                                nextExecution == null,
                                !today,
                                (!today && nextExecution == null) ? "...Trying to get the next one " : "");
                        if (!today && nextExecution == null && !isCancelled()) {
                            scheduleNextGeofence(true, voyageId, context, false);
                        }
                        return;
                    }
                    Intent geofenceIntent = createGeofenceIntent(voyageId, context);
                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Type 0 is AlarmManager.RTC_WAKEUP, so nextExecution is read as wall-clock
                    // millis.
                    int type = 0;
                    // The request codes are fixed, so a later call with an equal intent updates
                    // this PendingIntent under FLAG_UPDATE_CURRENT instead of adding one.
                    PendingIntent geofence = PendingIntent.getBroadcast(context, 432908, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    CommonUtils.setAlarm(alarmMgr, type, nextExecution, geofence);

                    // The off intent carries voyage id -1, matching onReceive, which reads no
                    // voyage for this action.
                    Intent geofenceOffIntent = VoyageIntentFactory.createVoyageIntent(-1,
                            context.getPackageName() + ".action.SCHEDUL.GEOFENCE.off",
                            NotificationReceiver.class,
                            context);
                    alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    geofence = PendingIntent.getBroadcast(context, 432909, geofenceOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    CommonUtils.setAlarm(alarmMgr, type, scheduleNotifications[1], geofence);
                }
            }
        }.execute();


    }

    /**
     * Only enter and exit transitions are handled; any other transition type does nothing. The
     * triggering request ids are SKUs, so each loaded record is posted as a notification under its
     * md5HashCode id, the same id the alarm path uses for that SKU, and saved to history.
     * Afterwards the fired geofences are removed and every triggering SKU is marked fired,
     * including SKUs that matched no record.
     */
    public static void onGeofenceTransition(GeofencingEvent geofencingEvent, Context context) {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                List<Geofence> fences = geofencingEvent.getTriggeringGeofences();
                List<String> geofenceRequestId = new ArrayList<>();
                String skuIds = joinRequestIds(fences);
                ArrayList<NotificationRecord> items = NotificationQueries.loadNotificationItems( skuIds, SuggestionDao.getInstance(context));
                for (NotificationRecord n : items) {
                    if (n == null) continue;
                    geofenceRequestId.add(n.sku);
                    String title = context.getString(R.string.app_icone_name);
                    // The message was stored through getStringSimple in scheduleNotifications, so
                    // it is read back with getStringOrNull.
                    String message = AppSettings.getInstance(context).getStringOrNull(n.message);
                    int notificationId = TextUtils2.md5HashCode(n.sku);
                    Intent broadcastIntent = new Intent(context, GuideVoyageActivity.class);
                    broadcastIntent.putExtra("fbMode", 11251125);
                    broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                    broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                    broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", title);
                    broadcastIntent.putExtra("is_load_web_view_key", true);
                    broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", n.data);
                    broadcastIntent.putExtra("body_key", message);
                    broadcastIntent.setAction(Intent.ACTION_VIEW);
                    broadcastIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    String groupId = "ALERT_SCHEDULER_1";
                    String channelName = context.getString(R.string.Alert);
                    NotificationHelper.createChannel(channelName, groupId, true, context)
                            .notify(notificationId, NotificationHelper.buildNotification(
                                    title, message,
                                    groupId,
                                    NotificationHelper.createPendingIntent(broadcastIntent, notificationId, context)
                                    , context).build());
                    // Saved only after the notification has been posted.
                    NotificationWriter.saveNotification(n, context);

                }

                // Geofences are removed only for SKUs that loaded a record.
                if (!geofenceRequestId.isEmpty()) {
                    GeofenceManager.removeGeofences(geofenceRequestId, context);
                }

                NotificationQueries.markFired(skuIds, SuggestionDao.getInstance(context));
            }
    }
    /**
     * Joins request ids into a comma-separated list of quoted literals. For example, ids a and b'c
     * give 'a','b''c'. A null or empty list gives "".
     */
    private static String joinRequestIds(List<Geofence> fences) {
        if (fences == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < fences.size(); i++) {
            stringBuilder.append(quoteLiteral(fences.get(i).getRequestId()));
            if (i < fences.size() - 1) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Wraps value in single quotes and doubles embedded quotes, so O'Hare becomes 'O''Hare'. A
     * null value becomes the quoted text 'null', not an unquoted NULL.
     */
    private static String quoteLiteral(String value) {
        String text = value == null ? "null" : value;
        return "'" + text.replace("'", "''") + "'";
    }
}
