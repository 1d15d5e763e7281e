/*
 * Stores a trip's schedule notifications received as JSON and builds the single SQL query that
 * lists the pending ones. Syncing first clears the trip's relation rows, saves each parsed
 * notification through the index importer, commits, and records the newest update time in app
 * settings. The query unions seven selects, one per kind of target (trip, destination,
 * accommodation, plane, car, train, cruise), each tagged with a numeric query type and joined
 * through ZSCHEDULENOTIFICATIONRELATION to ZSCHEDULENOTIFICATION. Every select drops notifications
 * already marked fired in ZNOTIFICATION, matched by a composite id string built the same way in
 * all seven.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.notification.ScheduledNotification;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleNotifications extends CursorReader {

    /**
     * Returns the largest updated_at among the notifications that parsed. It returns -1 when the
     * array is null or empty, or when no element could be read. For updated_at values 100, 250 and
     * 180 it returns 250. The same value is stored in settings even when it is -1.
     */
    public static long syncScheduleNotifications(final Context context, final int tripId, final JSONArray scheduleNotifications) {
        long last_updated_at = -1;
        final int userId = AppSettings.getShareId(context);
        // Relation rows for the trip are removed before anything is saved, so this delete runs
        // even when the array is null or every element fails.
        SuggestionDao.getInstance(context).deleteRows("ZSCHEDULENOTIFICATIONRELATION", " zvoyageid =" + tripId, null);
        // The null check sits in the loop condition, so a null array skips the loop but the commit
        // and settings write below still run.
        for (int i = 0; scheduleNotifications != null && i < scheduleNotifications.length(); i++) {
            try {
                JSONObject scheduleNotificationObj = scheduleNotifications.optJSONObject(i);
                // Entries that are not JSON objects are skipped instead of failing the whole sync.
                if (scheduleNotificationObj == null) {
                    continue;
                }
                final String scheduleNotificationJson = scheduleNotificationObj.toString();
                // Each element is serialised back to text and mapped onto ScheduledNotification by
                // the shared mapper. A parse failure lands in the catch below, and only that
                // element is lost.
                final ScheduledNotification notification = BaseRepository.getMapper().readValue(scheduleNotificationJson, ScheduledNotification.class);
                // The owner and trip come from the caller and override whatever the JSON carried
                // for these fields.
                notification.userId = userId;
                notification.voyageId = tripId;
                last_updated_at = Math.max(last_updated_at, notification.updated_at);
                // Saves are made with false as the second argument and are finalised only by the
                // commit after the loop.
                IndexImporter.getInstance(context).saveOptionally(notification, false);
            } catch (final Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
        try {
            // The commit and the settings write share one try. If the commit throws, the timestamp
            // is not stored and the exception is only logged, but the computed value is still
            // returned.
            IndexImporter.getInstance(context).commit();
            // The key holds the trip id, for example SCHEDULE_LNUD_42 for trip 42, so each trip
            // keeps its own last update time.
            AppSettings.getInstance(context).putLong(String.format(ImageUrls.locale, "SCHEDULE_LNUD_%d", tripId), last_updated_at);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return last_updated_at;
    }

    /**
     * Returns an open cursor that the caller must close, or null if building or running the query
     * throws. A positive id selects that trip, while zero or a negative id selects the trip
     * flagged as main. The seven selects are joined by UNION ALL, so each must yield the same
     * columns in the same order: query type, shared fields, ZSCHEDULENOTIFICATION_DATA,
     * znotificationid, then start and end dates.
     */
    public static Cursor queryScheduleNotifications(final int trip_idmtrip, final DatabaseAccess db) {
        try {
            String wherePart = "";
            if (trip_idmtrip > 0) {
                wherePart += " zvoyage.zidmtrip= " + trip_idmtrip;
            } else {
                wherePart += " zvoyage.zismain=1 ";
            }

            // A null booking status counts as confirmed. Any other status hides all of that trip's
            // notifications.
            wherePart += " and ifnull(ZVOYAGE.ZBOOKINGSTATUS,'confirmed')='confirmed'";

            // This shared column list is reused verbatim by every select below, so adding a column
            // here adds it to all seven and keeps the union aligned. The group name comes from a
            // correlated subquery limited to one row.
            String fields = "  ZSCHEDULENOTIFICATION.zmessage as ZSCHEDULENOTIFICATION_ZMESSAGE"
                    + ", zvoyage.zname as ZVOYAGE_ZNAME "
                    + ", zvoyage.ZIDMTRIP as ZVOYAGE_ZIDMTRIP "
                    + ", zvoyage.ZSTARTDATE as ZVOYAGE_ZSTARTDATE "
                    + ", zvoyage.ZENDDATE as ZVOYAGE_ZENDDATE "
                    + ", ZSCHEDULENOTIFICATION.ZOBJECT as ZSCHEDULENOTIFICATION_ZOBJECT "
                    + ", ZSCHEDULENOTIFICATION.ZTRIGGER as ZSCHEDULENOTIFICATION_ZTRIGGER "
                    + ", ZSCHEDULENOTIFICATION.ZIDMTRIP as ZSCHEDULENOTIFICATION_ZIDMTRIP "
                    + ", ZSCHEDULENOTIFICATION.ZOBJECTSTATUS as ZSCHEDULENOTIFICATION_ZOBJECTSTATUS "
                    + ", ZSCHEDULENOTIFICATION.ZACTION as ZSCHEDULENOTIFICATION_ZACTION "
                    + ", ZSCHEDULENOTIFICATION.ZACTIONITEM as ZSCHEDULENOTIFICATION_ZACTIONITEM "
                    + ", ZSCHEDULENOTIFICATION.ZWEBLINK as ZSCHEDULENOTIFICATION_ZWEBLINK "
                    + ", ZSCHEDULENOTIFICATION.ZLOCATIONDATA as ZSCHEDULENOTIFICATION_ZLOCATIONDATA "
                    + ", ZSCHEDULENOTIFICATION.ZNAME as ZSCHEDULENOTIFICATION_ZNAME "
                    + ", ZSCHEDULENOTIFICATION.ZOFFSET as ZSCHEDULENOTIFICATION_ZOFFSET "
                    + ", ZSCHEDULENOTIFICATION.ZUNIT as ZSCHEDULENOTIFICATION_ZUNIT "
                    + ", ZSCHEDULENOTIFICATION.ZSENDAT as ZSCHEDULENOTIFICATION_ZSENDAT "
                    + ", "
                    + " ( select ZGROUPINFO.zname from ZGROUPINFO  where ZGROUPINFO.zgroupid = zvoyage.ZGROUPID limit 1  ) as ZGROUPINFO_ACCOUNT_NAME";

            // Template for the notification id, with the trip id, the user's share id and the
            // notification id filled in. The last part is %s, which each select fills with its own
            // target. Trip 12, share id 5, notification 7 and target 12 give cn_12_5_7_12. The
            // left join on ZNOTIFICATION.ZSKU uses this value, and ifnull(ZFIRED,0)!=1 keeps rows
            // with no match or not yet fired.
            String zid = "'cn_' || zvoyage.zidmtrip  || '_'|| " + AppSettings.getShareId(db.context)
                    + " || '_'|| ZSCHEDULENOTIFICATION.zidmtrip  || '_'|| %s  as znotificationid ";

            // Type 1 covers notifications about the whole trip or a specific location. It targets
            // the trip itself, uses a single space as data and takes the trip's own dates.
            String schedule_notification_query_card_ALL = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 1)
                    + " , " + fields + " , ' ' as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " zvoyage.zidmtrip ")
                    + " , zvoyage.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , zvoyage.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE " + wherePart
                    + " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 "
                    + " and ZSCHEDULENOTIFICATION.zobject in ('trip','specific_location') ";

            // Type 2 covers notifications on origin destinations. Its data column joins name,
            // latitude, longitude, visits, guide SKU, id, accommodation id, radius, start time and
            // end time with '---###---'. Only destinations with a guide SKU, no accommodation flag
            // and no transport type qualify. A notification with a positive guide id must match
            // that destination's guide, and a location trigger needs a radius of zero or more.
            String schedule_notification_query_card_location = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 2)
                    + " , "
                    + fields
                    + " ,    IFNULL(DEST.ZGUIDENAME,  IFNULL( DEST.ZNAME,' ') ) ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZLATITUDE") + " ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZLONGITUDE") + " ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZVISITS") + " ||'---###---'||  DEST.ZGUIDESKU  ||'---###---'||  DEST.ZIDMTRIP  ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZIDMTRIPACCOMMODATION") + " ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZRADIUS") + " ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZSTARTTIME") + " ||'---###---'|| "
                    + caseBlankToSpace("DEST.ZENDTIME")
                    + " as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " DEST.zidmtrip ")
                    + " , DEST.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , DEST.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zdestinations DEST on DEST.zvoyageid=zvoyage.zidmtrip  and DEST.ZISORIGIN=1 "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " LEFT JOIN zguide on zguide.zsku=DEST.ZGUIDESKU "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart
                    + "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 "
                    + " and ifnull(DEST.ZGUIDESKU,'')!='' "
                    + " and case when ifnull(ZSCHEDULENOTIFICATION.ZGUIDEID,-1)>0 "
                    + "then  zguide.zidmtrip=ZSCHEDULENOTIFICATION.ZGUIDEID else 1==1 end  "
                    + " and ifnull(DEST.ZISACCOMMODATION,0)=0  and ifnull(DEST.ztransport_type,'')='' "
                    + " and ZSCHEDULENOTIFICATION.zobject = 'destination' "
                    + " and case when ZSCHEDULENOTIFICATION.ztrigger='location' then ifnull(DEST.ZRADIUS,-1)>=0  else 1==1 end ";

            // Type 3 covers accommodation notifications and hotel segment notifications. Its data
            // joins id, display name, check-in, check-out, POI latitude, POI longitude, POI key,
            // city guide SKU, cancellation conditions and benefits. The name comes from
            // TripDataHelper's subquery and falls back to ZACCOMMODATION.zname when that yields
            // empty or null. The POI is matched by share id, trip id or local id, and the guide
            // through the POI's city of region type 'city'.
            String schedule_notification_query_card_ACCOMMODATION = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 3)
                    + " , " + fields + " , zaccommodation.zidmtrip  ||'---###---'||  coalesce( NULLIF(  ("
                    + TripDataHelper.buildAccommodationNameQuery(db.context) + " )  ,''),ZACCOMMODATION.zname) "
                    + " ||'---###---'|| " + caseBlankToSpace("zaccommodation.ZCHECKINTIME")
                    + " ||'---###---'|| " + caseBlankToSpace("zaccommodation.ZCHECKOUTTIME")
                    + " ||'---###---'|| " + caseBlankToSpace("zpoi.zlatitude") + " ||'---###---'|| "
                    + caseBlankToSpace("zpoi.zlongitude") + " ||'---###---'|| " + caseBlankToSpace("zpoi.z_pk") + " ||'---###---'|| "
                    + caseBlankToSpace("zguide.zsku") + " ||'---###---'|| "
                    + caseBlankToSpace("zaccommodation.ZCANCELLATION_CONDITIONS") + " ||'---###---'|| "
                    + caseBlankToSpace("zaccommodation.ZBENEFITS")
                    + " as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " zaccommodation.zidmtrip ")
                    + " , zaccommodation.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , zaccommodation.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zaccommodation on zaccommodation.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join zpoi on ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare or "
                    + "ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi or ifnull(ZACCOMMODATION.zpoiidlocal,'')!='' and "
                    + "zpoi.zidlocal=ZACCOMMODATION.zpoiidlocal\n"
                    + " left join zregiontype on zregiontype.zsku='city' "
                    + " left join zcity on zpoi.zcity=zcity.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype "
                    + " left join zguide on zguide.zidmtrip=zcity.zguide  "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart
                    + " AND  zaccommodation.zidmtrip>0  "
                    + " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 "
                    + " AND (  ZSCHEDULENOTIFICATION.zobject = 'accommodation' "
                    + " or ( ZSCHEDULENOTIFICATION.zobject='segment' and ZSCHEDULENOTIFICATION.zsegment='hotel' )) ";

            // Type 4 covers flight segments and departure or arrival airport notifications on
            // origin legs whose transport type is Plane. Its data is the leg's visits, and its
            // dates come from the _tzr columns instead of the plain ones used by the other
            // selects.
            String schedule_notification_query_card_PLANE = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 4)
                    + " ," + fields + " , DESTPLANE.zvisits   as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " DESTPLANE.zidmtrip ")
                    + " , DESTPLANE.zstartdate_tzr as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , DESTPLANE.ZENDDATE_tzr as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zdestinations DESTPLANE on DESTPLANE.zvoyageid=zvoyage.zidmtrip and DESTPLANE.ZISORIGIN=1 "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart
                    + "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 "
                    + " and DESTPLANE.ztransport_type='Plane' "
                    + " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment' and ZSCHEDULENOTIFICATION.zsegment = 'flight' ) "
                    + " or ZSCHEDULENOTIFICATION.zobject = 'departure_airport' "
                    + " or ZSCHEDULENOTIFICATION.zobject = 'arrival_airport' "
                    + " ) ";

            // Type 5 covers car rental segments and pick-up or drop-off notifications on origin
            // legs whose transport type is Car.
            String schedule_notification_query_card_CAR = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 5)
                    + " , " + fields + " , DESTCAR.zvisits   as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " DESTCAR.zidmtrip ")
                    + " , DESTCAR.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , DESTCAR.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zdestinations DESTCAR on DESTCAR.zvoyageid=zvoyage.zidmtrip  and DESTCAR.ZISORIGIN=1 "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart
                    + "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 "
                    + " and DESTCAR.ztransport_type='Car' " +
                    " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment' and ZSCHEDULENOTIFICATION.zsegment = 'car_rental' ) " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'car_rental_drop-off' " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'car_rental_pick-up' " +
                    " ) ";

            // Type 6 covers train segments and departure or arrival station notifications on
            // origin legs whose transport type is Train.
            String schedule_notification_query_card_TRAIN = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 6)
                    + " , " + fields + " , DESTTRAIN.zvisits    as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " DESTTRAIN.zidmtrip ")
                    + " , DESTTRAIN.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , DESTTRAIN.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zdestinations DESTTRAIN on DESTTRAIN.zvoyageid=zvoyage.zidmtrip  and DESTTRAIN.ZISORIGIN=1 "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart + "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and DESTTRAIN.ztransport_type='Train' " +
                    " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment' and ZSCHEDULENOTIFICATION.zsegment = 'train' ) " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'departure_train_station' " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'arrival_train_station' " +
                    " ) ";

            // Type 7 covers cruise segment notifications, only on origin legs with a positive
            // cruise id and transport type cruise_type.
            String schedule_notification_query_card_CRUISE = " SELECT "
                    + String.format(ImageUrls.locale, " '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 7)
                    + " , " + fields + " , DESTCRUISE.zvisits   as ZSCHEDULENOTIFICATION_DATA  , "
                    + String.format(zid, " DESTCRUISE.zidmtrip ")
                    + " , DESTCRUISE.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE "
                    + " , DESTCRUISE.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE "
                    + " FROM zvoyage "
                    + " LEFT JOIN zdestinations DESTCRUISE on DESTCRUISE.zvoyageid=zvoyage.zidmtrip  and DESTCRUISE.ZISORIGIN=1 "
                    + " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip "
                    + " LEFT JOIN ZSCHEDULENOTIFICATION on ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION "
                    + " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid "
                    + " WHERE  " + wherePart + "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " AND DESTCRUISE.zcruiseid>0 AND DESTCRUISE.ztransport_type='cruise_type' " +
                    " AND  (  ZSCHEDULENOTIFICATION.zobject = 'segment' " +
                    " and ZSCHEDULENOTIFICATION.zsegment = 'cruise' " +
                    " ) ";

            // The ORDER BY applies to the whole union. Rows are sorted by trigger, then
            // notification id, then start date, then end date, so rows of different query types
            // interleave instead of staying grouped.
            String query = schedule_notification_query_card_ALL
                    + " UNION ALL "
                    + schedule_notification_query_card_location
                    + " UNION ALL "
                    + schedule_notification_query_card_ACCOMMODATION
                    + " UNION ALL "
                    + schedule_notification_query_card_PLANE
                    + " UNION ALL "
                    + schedule_notification_query_card_CAR
                    + " UNION ALL "
                    + schedule_notification_query_card_TRAIN
                    + " UNION ALL "
                    + schedule_notification_query_card_CRUISE
                    + " ORDER BY "
                    + " ZSCHEDULENOTIFICATION.ztrigger ASC "
                    + ", ZSCHEDULENOTIFICATION_ZIDMTRIP ASC "
                    + ", ZSCHEDULENOTIFICATION_ZSTART_DATE ASC "
                    + ", ZSCHEDULENOTIFICATION_ZENDDATE ASC ";
            return db.rawQuery(query, null);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
            // Any error, including one raised while building the accommodation name subquery,
            // yields null instead of an exception.
            return null;
        }
    }
}
