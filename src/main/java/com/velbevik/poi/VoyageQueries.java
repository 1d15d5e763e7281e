/*
 * Reads and writes the ZVOYAGE table of the local SQLite database through DatabaseAccess, centred
 * on the row flagged zismain=1. markVoyageAsMain clears that flag on every row before setting it
 * on one voyage, and most readers here (name, id, JSON, identifier, ship-stop position, flags)
 * then filter on it. Whether a trip still counts as active is judged by getOneDayAgoSql, which
 * SQLite evaluates at query time against millisecond end dates. Server JSON enters through
 * fillVoyageValues and updateVoyageFromJson, which keep a JSON copy in zjson; loadMainVoyage and
 * loadMainVoyageSimple later read that copy back through readVoyageFromCursor into a TripDetails.
 * Most methods catch failures, report them to ExceptionReporter and return a fallback such as
 * null, false, -1 or an empty value.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.api.Client;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.travel.flight.FlightItem;
import com.tahiti.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers, so callers pass the DatabaseAccess on every call and no state is kept
 * between calls.
 */
public final class VoyageQueries {

    /**
     * The analytics property is set before the range check, so a negative id is still recorded
     * even though the method then returns false. Returns true once the SQL has run, even if no row
     * has that id, in which case no row is left flagged as main.
     */
    public static boolean markVoyageAsMain(int voyageId, DatabaseAccess dao) {
        AnalyticsHelper.getAnalytics(dao.context).setUserProperty("voyage_id", String.valueOf(voyageId));
        if (voyageId < 0)
            return false;
        try {
            AppSettings settings = AppSettings.getInstance(dao.context);
            settings.putBoolean("HAS_TRACKING_ACTIVED", true);
            settings.removeKey("KTTSSL");
            // Clearing every row first means that, after this call, only the chosen voyage carries
            // zismain=1.
            clearMainVoyageFlag(dao);
            // AND binds tighter than OR, so ZISOFFLINE becomes 0 when the trip ended before the
            // cut-off, or when the download_data ancillary is present and ZISOFFLINE is not
            // already 1. Otherwise it becomes 1. Example: an active trip with the ancillary and
            // ZISOFFLINE=0 gets 0, while the same trip with ZISOFFLINE=1 keeps 1.
            dao.execSql(" update zvoyage  set   ZISOFFLINE= (  case when  ZVOYAGE.zenddate < "
                    + getOneDayAgoSql() + " or " + AncillaryInfo.ancillaryIdSubquery("download_data")
                    + ">0  and ZVOYAGE.ZISOFFLINE!=1 then 0  else 1  end  ) , zismain=1  where  zvoyage.zidmtrip="
                    + voyageId);
            Journal.setMainVoyageJournal(voyageId, dao);
            com.velbevik.dao.services.location.LocationWorker.schedule(dao.context);
            return true;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * The null where clause updates every row. The boolean is true when at least one row changed,
     * but markVoyageAsMain ignores it.
     */
    private static boolean clearMainVoyageFlag(DatabaseAccess dao) {
        boolean result;
        ContentValues cv = new ContentValues();
        try {
            cv.put("zismain", "0");
            result = dao.update("ZVOYAGE", null, cv) > 0;
        } catch (Throwable e1) {
            ExceptionReporter.logException(e1, false);
            return false;
        } finally {
            cv.clear();
        }
        return result;
    }

    // SQL expression for the current time minus one day, in milliseconds
    private static String getOneDayAgoSql() {
        // strftime('%s') gives whole seconds since the epoch, so multiplying by 1000 and
        // subtracting 86400000 gives milliseconds one day back. Example: at 1700000000 s the
        // expression yields 1700000000000 − 86400000 = 1699913600000. Because the text is
        // evaluated by SQLite, the cut-off follows the clock each time the query runs.
        return " (abs(strftime('%s', datetime('now') ) )*1000 - " + TimeUnit.DAYS.toMillis(1) + ") ";
    }

    /**
     * Returns an open cursor that the caller must close. It lists traveler-side voyages: a null
     * zrole counts as "traveler" through the first bound argument. The ninth column is 1 when any
     * destination exists. Upcoming mode keeps undated trips (a date below 1 counts as unknown) and
     * trips ending at or after the cut-off, sorted with undated trips last, then by start and
     * name. Past mode keeps dated trips ending before the cut-off, newest end first.
     */
    public static Cursor queryVoyagesForRole(final boolean isUpcoming, DatabaseAccess dao) {
        try {
            return (dao.queryWithGroup(
                    "ZVOYAGE",
                    new String[]
                    {"ZVOYAGE.zidmtrip as _id", "ZVOYAGE.ZNAME", "ZVOYAGE.zstartdate", "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip", "ZVOYAGE.zfirst_product_sku", "ZVOYAGE.ZHEADERURL", "ZVOYAGE.ZCREATORID",
                            " ifnull(( select zidmtrip from zdestinations where zvoyage.zidmtrip=zdestinations .zvoyageid limit 1),-1)>0 ",
                            "ZVOYAGE.ZBOOKINGSTATUS"},
                    " ifnull(zvoyage.zrole,?) in (?,?,?,?) AND ( "
                            + (isUpcoming ? " ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= "
                            : "  ifnull(ZVOYAGE.zenddate,-1) >1 and ZVOYAGE.zenddate < ")
                            + getOneDayAgoSql() + ")",
                    new String[]{"traveler", "traveler", "tour_leader", "principal", "lead_traveler"},
                    isUpcoming
                            ? "case WHEN  ifnull(ZVOYAGE.zstartdate,-1) < 1  THEN 1 else 0 end asc , ZVOYAGE.zstartdate asc  ,ZVOYAGE.ZNAME asc "
                            : " ZVOYAGE.zenddate desc  , ZVOYAGE.ZNAME asc "));
        } catch (Throwable e) {
            // A null return means the query failed, so callers must check for null before using
            // the cursor.
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Lists active voyages whose role is outside the four traveler roles. A NULL zrole makes NOT
     * IN yield NULL, so such rows are dropped, unlike in queryVoyagesForRole. status is pasted
     * into IN( ) as written, so it must already be a quoted, comma-separated list such as
     * 'pending','confirmed'. A blank status skips that filter. The column named max holds the same
     * count of distinct non-blank statuses on every row.
     */
    public static Cursor queryVoyagesByBookingStatus(String status, DatabaseAccess dao) {
        try {
            return (dao.queryWithGroup(
                    "ZVOYAGE",
                    new String[]
                    {"ZVOYAGE.zidmtrip as _id", "ZVOYAGE.ZNAME", "ZVOYAGE.zstartdate", "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip", "ZVOYAGE.zfirst_product_sku", "ZVOYAGE.ZHEADERURL", "ZVOYAGE.ZCREATORID",
                            "ZVOYAGE.ZDATA",
                            " ifnull(( select zidmtrip from zdestinations where zvoyage.zidmtrip=zdestinations .zvoyageid limit 1),-1)>0 ",
                            "ZVOYAGE.ZBOOKINGSTATUS",
                            " (select count(distinct travel.zbookingstatus) from zvoyage travel where"
                                    + getTravelBookingConditionSql() + " ) as max  "},
                    " zvoyage.zrole not in (?,?,?,?)  and ( ifnull(ZVOYAGE.zenddate,-1) < 1     or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= "
                            + getOneDayAgoSql() + ") "
                            + (TextUtils2.isBlank(status) ? "" : " and ZVOYAGE.ZBOOKINGSTATUS in (" + status + " )"),
                    new String[]{"traveler", "tour_leader", "principal", "lead_traveler"},
                    "case WHEN  ifnull(ZVOYAGE.zstartdate,-1) < 1  THEN 1 else 0 end asc , ZVOYAGE.zstartdate asc  ,ZVOYAGE.ZNAME asc "));
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * The condition refers to the alias travel, so it only works inside a query that names ZVOYAGE
     * as travel. It keeps non-blank statuses of non-traveler roles on active or undated voyages.
     */
    private static String getTravelBookingConditionSql() {
        return " ifnull(travel.ZBOOKINGSTATUS,'')!=''  and travel.zrole not in ('traveler','tour_leader','principal','lead_traveler')  and (  ifnull(travel.zenddate,-1) < 1     or  ifnull(travel.zstartdate,-1) < 1  or travel.zenddate >= "
                + getOneDayAgoSql() + ")";
    }

    /**
     * Returns the main voyage description, or null when there is no main voyage or the query
     * fails. If several rows were flagged, SQLite's first row wins.
     */
    public static String getMainVoyageDescription(DatabaseAccess dao) {
        try (Cursor c = dao.queryWithGroup("ZVOYAGE",
                new String[]{"ZDESCRIPTION"}, "zvoyage.zismain=1",
                null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * The ancillary subquery is evaluated against the main voyage row. Only a first-row value
     * above zero enables the service, and a missing main voyage or a failure yields false.
     */
    public static boolean isUberCarServiceEnabled(DatabaseAccess dao) {
        boolean enabled = false;
        Cursor c = null;
        try {
            c = dao.rawQuery(
                    " select " + AncillaryInfo.ancillaryIdSubquery("car_service_uber")
                            + " from zvoyage  where zvoyage.zismain=1 ",
                    null);
            if (c != null && c.moveToFirst()) {
                enabled = c.getInt(0) > 0;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        } finally {
            CommonUtils.closeCursor(c);
        }
        return enabled;
    }

    /**
     * Returns null when there is no main voyage, the stored JSON is blank, or it fails to parse.
     */
    private static JSONObject getMainVoyageJson(DatabaseAccess dao) {
        try (Cursor cursor = dao.rawQuery(" SELECT ZVOYAGE.zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ",
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String json = cursor.getString(0);
                if (!TextUtils2.isBlank(json))
                    return new JSONObject(json);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Null points and points failing isInBounds are rejected before any write. The expiry comes
     * from the start of the next destination, and only the main voyage row is updated, so the
     * result is false when no voyage is main.
     */
    public static boolean updateShipStopLocation(org.mapsforge.geo.GeoPoint location, DatabaseAccess dao) {
        boolean result;
        ContentValues cv;
        if (location == null || !location.isInBounds())
            return false;
        cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", location.getLongitude());
            cv.put("ZUSERSHIPSTOPLAT", location.getLatitude());
            cv.put("ZUSERSHIPSTOPEXPIRATION", TripDataHelper.getNextDestinationStart(dao));
            result = dao.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv) > 0;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        } finally {
            cv.clear();
        }
        return result;
    }

    /**
     * Returns three flags, or null on failure or when ZVOYAGE is empty, because the outer query
     * needs a row. [0] is true when the first voyage id is positive. [1] is true when some voyage
     * is undated or starts at or after the converted current time. [2] is the update-due flag,
     * where ZTRAVELUPDATE is in seconds, so it is scaled to milliseconds. Example: 1800 s since
     * the last update gives false, 3600 s or more with a network connection gives true, and a
     * value below 1 gives true even offline.
     */
    public static boolean[] getVoyageStateFlags(DatabaseAccess dao) {
        boolean[] result = null;
        try (Cursor c = dao.rawQuery(
                " SELECT  zvoyage.zidmtrip , (SELECT ZVOYAGE.zidmtrip FROM zvoyage  WHERE    ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zstartdate >= "
                        + DateUtil.convertTimeZone(System.currentTimeMillis(), false)
                        + " limit 1 ) , (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='tahiti' )  FROM ZVOYAGE  limit 1 ",
                null)) {
            if ((c != null) && c.moveToFirst()) {
                final long updateTimestamp = c.getLong(2);
                // an update is due when none was made or the last one is at least an hour old
                result = new boolean[]{
                        c.getInt(0) > 0,
                        c.getInt(1) > 0,
                        updateTimestamp < 1 || (CommonUtils.isNetworkConnected(dao.context) && DateUtil.secondsBetween(
                                updateTimestamp * 1000, System.currentTimeMillis()) >= 3600L)};
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Starts from an empty string, so a missing main voyage returns "" rather than null, though a
     * NULL column can still come back as null.
     */
    public static String getMainVoyageIdentifier(DatabaseAccess dao) {
        String result = "";
        try (Cursor c = dao.rawQuery("SELECT ZVOYAGE.ZIDENTIFIER FROM ZVOYAGE WHERE zvoyage.zismain=1",
                null)) {
            if (c != null && c.moveToFirst()) {
                result = c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Fills four fields from the main voyage's zjson: archived from user_can_manage_flight,
     * onlineCheckInAllowed from user_can_online_check_in, manageFlightWebsite from
     * manage_flight_website, and shareUrl from manage_flight_location. The result is null when
     * there is no main voyage, the JSON is blank, or parsing fails.
     */
    public static TripDetails getMainVoyageFlightDetails(DatabaseAccess dao) {
        TripDetails result = null;
        try (Cursor cursor = dao.rawQuery(" SELECT ZVOYAGE.zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ",
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final String json = cursor.getString(0);
                if (!TextUtils2.isBlank(json)) {
                    final JSONObject jData = new JSONObject(json);
                    result = new TripDetails();
                    result.archived = jData.optBoolean("user_can_manage_flight");
                    result.onlineCheckInAllowed = jData.optBoolean("user_can_online_check_in");
                    result.manageFlightWebsite = jData.optString("manage_flight_website");
                    result.shareUrl = jData.optString("manage_flight_location");
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Looks only at the first row and returns true when its id is positive.
     */
    public static boolean hasAnyVoyage(DatabaseAccess dao) {
        boolean hasVoyage = false;
        Cursor c = null;
        try {
            c = dao.rawQuery(" SELECT zidmtrip FROM ZVOYAGE limit 1", null);
            if (c != null && c.moveToFirst()) {
                hasVoyage = c.getInt(0) > 0;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return hasVoyage;
    }

    /**
     * Counts the matching rows instead of checking the id value, so any flagged row makes this
     * true.
     */
    public static boolean hasMainVoyage(DatabaseAccess dao) {
        boolean result = false;
        Cursor c = null;
        try {
            c = dao.rawQuery(" SELECT zidmtrip FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (c != null)
                result = c.getCount() > 0;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * Returns the same three Boolean flags as getVoyageStateFlags, plus a fourth Integer holding a
     * group id. That group is the main voyage's group when its id is positive, or a group row
     * whose zuser equals this user's share id. The rows are sorted by zuser descending and the
     * first is taken. When no voyage is main, the left join leaves zvoyage columns NULL, so only
     * the zuser branch can match.
     */
    public static Object[] getMainVoyageSummary(DatabaseAccess dao) {
        final String groupIdentifier =
                " select  zgroupinfo.zgroupid  from zgroupinfo  left join zvoyage on zvoyage.zismain=1  where  (zgroupinfo.zgroupid>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser="
                        + AppSettings.getShareId(dao.context)
                        + " order by zgroupinfo.zuser desc limit 1 ";

        Object[] result = null;
        try (Cursor c = dao.rawQuery(
                " SELECT  zvoyage.zidmtrip , (SELECT ZVOYAGE.zidmtrip FROM zvoyage  WHERE    ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zstartdate >= "
                        + DateUtil.convertTimeZone(System.currentTimeMillis(), false)
                        + " limit 1 ) , (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='tahiti' ) ,("
                        + groupIdentifier + ") FROM ZVOYAGE  limit 1 ",
                null)) {
            if ((c != null) && c.moveToFirst()) {
                final long updateTimestamp = c.getLong(2);
                result = new Object[]{
                        c.getInt(0) > 0,
                        c.getInt(1) > 0,
                        updateTimestamp < 1 || (CommonUtils.isNetworkConnected(dao.context) && DateUtil.secondsBetween(
                                updateTimestamp * 1000, System.currentTimeMillis()) >= 3600L),
                        c.getInt(3)};
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Refreshes an existing voyage row from server JSON. Groups are imported first, and their
     * failures propagate, as do failures of the final update. zjson is merged into the stored copy
     * rather than rebuilt, so keys written only by buildVoyageJson survive. Those keys are
     * voyage_type, smooch_token, group_id, identifier, group_infos and creator_id. Returns true
     * only when the row was updated and the merged JSON differs from the old one.
     */
    public static boolean updateVoyageFromJson(int voyageId, JSONObject data, DatabaseAccess dao)
            throws Throwable {
        boolean dirty = false;
        AppSettings settings = AppSettings.getInstance(dao.context);
        GroupInfo.importGroups(dao, data.optJSONArray("group_infos"), -1, true, true);
        ContentValues cv = new ContentValues();
        cv.put("ZGROUPID", getGroupIdFromJson(data));
        cv.put("zdescription", data.optString("description"));
        cv.put("zshouldupdate", "0");
        cv.put("ZROLE", TextUtils2.defaultIfBlank(data.optString("role"), "traveler"));
        cv.put("ZIDENTIFIER", data.optString("identifier"));
        cv.put("ZSMTOKEN", data.optString("smooch_token"));
        // the travelers list is stored encrypted
        cv.put("ZDATA", CipherUtil.encryptDesEcb(CipherUtil.decryptDesCbcOrNull(dao.context.getString(R.string.ASDADFGTT_sk)
                        , dao.context.getString(R.string.ASDADFGTT_em), dao.context.getString(R.string.ASDADFGTT_ss))
                , data.optString("travelers")));
        // When no JSON is stored yet, zjson is not written, dirty stays false, and tracking is not
        // rescheduled.
        String jsonOld = getVoyageJson(dao, voyageId);
        if (!TextUtils2.isBlank(jsonOld)) {
            try {
                final JSONObject elementsOld = new JSONObject(jsonOld);
                elementsOld
                        .put("manage_flight_website", data.optString("manage_flight_website"))
                        .put("manage_flight_location", data.optString("manage_flight_location"))
                        .put("description", data.optString("description"))
                        .put("public_url", data.optString("public_url"))
                        .put("has_journal", data.optBoolean("has_journal"))
                        .put("is_tour_leader", data.optBoolean("is_tour_leader"))
                        .put("user_can_manage_flight", data.optBoolean("user_can_manage_flight"))
                        .put("user_can_online_check_in", data.optBoolean("user_can_online_check_in"))
                        .put("manage_allow_travellers_tracking", data.optBoolean("manage_allow_travellers_tracking"))
                        .put("prompt_travellers_before_tracking_gps", data.optBoolean("prompt_travellers_before_tracking_gps"))
                        .put("user_can_edit_destination_itinerary", data.optBoolean("user_can_edit_destination_itinerary"))
                        .put("menu_items", data.optJSONArray("menu_items"))
                        .put("role", TextUtils2.defaultIfBlank(data.optString("role")
                                , "traveler"))
                        .put("mobile_header_pictures", data.optJSONArray("mobile_header_pictures"))
                        .put("trip_information_documents", data.optJSONArray("trip_information_documents"));
                final String jsonNew = elementsOld.toString();
                cv.put("zjson", jsonNew);
                // The comparison ignores case, so an edit that only changes letter case, such as
                // "Paris" to "PARIS", is not treated as a change.
                dirty = !jsonOld.equalsIgnoreCase(jsonNew);
            } catch (Throwable t) {
                ExceptionReporter.logException(t, false);
            } finally {
                // This finally runs whenever old JSON existed, including after a merge failure.
                // Each refresh therefore re-enables tracking and reschedules the location worker,
                // as markVoyageAsMain does.
                settings.removeKey("KTTSSL");
                settings.putBoolean("HAS_TRACKING_ACTIVED", true);
                com.velbevik.dao.services.location.LocationWorker.schedule(dao.context);
            }
        }
        // The row is written even when the JSON did not change, so the other columns are still
        // refreshed while the method returns false.
        return ((dao.update("ZVOYAGE", "zidmtrip=" + voyageId, cv) > 0) && dirty);
    }

    /**
     * Takes group_id from the first element of group_infos. It returns -1 when the array is
     * missing or its first element is not an object, and optInt yields 0 when that object lacks
     * the key.
     */
    public static int getGroupIdFromJson(JSONObject data) {
        final org.json.JSONArray jGroupInfo = data.optJSONArray("group_infos");
        if (null != jGroupInfo) {
            final JSONObject groupInfo = jGroupInfo.optJSONObject(0);
            if (null != groupInfo)
                return groupInfo.optInt("group_id");
        }
        return -1;
    }

    /**
     * Returns the stored zjson for one voyage, or null when the row is missing or the query fails,
     * which updateVoyageFromJson treats as having no JSON.
     */
    private static String getVoyageJson(DatabaseAccess dao, int voyageId) {
        Cursor c = null;
        try {
            c = dao.rawQuery(" SELECT zjson  FROM ZVOYAGE  WHERE  zvoyage.ZIDMTRIP=" + voyageId, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * Same write as updateShipStopLocation, except that the caller supplies the expiry instead of
     * it being read from the next destination.
     */
    public static boolean updateShipStopLocationWithExpiry(org.mapsforge.geo.GeoPoint location, final long expiry,
                                                           DatabaseAccess dao) {
        boolean result;
        ContentValues cv;
        if (location == null || !location.isInBounds())
            return false;
        cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", location.getLongitude());
            cv.put("ZUSERSHIPSTOPLAT", location.getLatitude());
            cv.put("ZUSERSHIPSTOPEXPIRATION", expiry);
            result = dao.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv) > 0;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        } finally {
            cv.clear();
        }
        return result;
    }

    /**
     * Returns ZTIMESTAMP, the larger of ZTIMESTAMP and ZUSERUPDATE, and the z_pk of one
     * destination, with NULL timestamps read as -1. Example: ZTIMESTAMP NULL and ZUSERUPDATE 5000
     * give [-1, 5000, …]. A negative id, a missing row or a failure gives {-1, -1, -1}, and
     * removeVoyage's reset makes the first two -1 again.
     */
    public static long[] getVoyageTimestamps(DatabaseAccess dao, int voyageId) {
        if (voyageId < 0)
            return new long[]{-1, -1, -1};
        Cursor c = null;
        try {
            c = dao.rawQuery(
                    "SELECT  COALESCE(ZTIMESTAMP,-1),max(COALESCE(ZTIMESTAMP,-1),COALESCE(ZUSERUPDATE,-1)) , (select z_pk from zdestinations where zdestinations.zvoyageid=zvoyage.zidmtrip limit 1) as HAS_AT_LEASE_ONE_DESTINATIONS FROM ZVOYAGE WHERE zidmtrip="
                            + voyageId,
                    null);
            if (c == null || !c.moveToFirst())
                return new long[]{-1, -1, -1};
            return new long[]{c.getLong(0), c.getLong(1), c.getLong(c.getColumnIndex("HAS_AT_LEASE_ONE_DESTINATIONS"))};
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return new long[]{-1, -1, -1};
    }

    /**
     * Deletes every voyage row without touching destinations or guides, and returns whatever
     * deleteWhere reports. A failure returns false.
     */
    public static boolean deleteAllVoyages(DatabaseAccess dao) {
        boolean deleted = false;
        try {
            deleted = dao.deleteWhere("zvoyage", null, null);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return deleted;
    }

    /**
     * True only when a row with that id exists and the id is positive.
     */
    public static boolean hasVoyageWithId(DatabaseAccess dao, int voyageId) {
        try (Cursor c = dao.rawQuery(
                "SELECT zidmtrip  FROM zvoyage  WHERE zidmtrip=" + voyageId,
                null)) {
            if (c != null && c.moveToFirst())
                return c.getInt(0) > 0;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * -500 lies outside any valid latitude or longitude range and the expiry -1 is already past,
     * which marks the stored ship stop as unset on the main voyage.
     */
    public static boolean clearShipStopLocation(DatabaseAccess dao) {
        ContentValues cv;
        boolean wasDirty = false;
        cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", -500.0);
            cv.put("ZUSERSHIPSTOPLAT", -500.0);
            cv.put("ZUSERSHIPSTOPEXPIRATION", -1);
            wasDirty =
                    dao.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv) > 0;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            cv.clear();
        }
        return wasDirty;
    }

    /**
     * Fills the caller's values and writes them to the row, together with any columns the caller
     * had already put in values, which are not cleared. Null data does nothing. A date that fails
     * to parse throws out of the method before any write. Group import and the journal update run
     * after the row update.
     */
    public static void fillVoyageValues(int voyageId, JSONObject data, ContentValues values,
                                        DatabaseAccess dao) throws Throwable {
        if (data == null)
            return;
        // Dates are parsed as date-only in GMT, so each start_date or end_date becomes the
        // millisecond value of midnight UTC on that day.
        final SimpleDateFormat format = IsoDateFormats.newDateOnlyFormat();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = data.optString("start_date");
        if (!TextUtils2.isBlank(date))
            values.put("zstartdate", format.parse(date).getTime());
        date = data.optString("end_date");
        if (!TextUtils2.isBlank(date))
            values.put("zenddate", format.parse(date).getTime());
        values.put("zname", data.optString("name"));
        values.put("zdescription", data.optString("description"));
        values.put("ZTRAVELTYPE", data.optString("voyage_type"));
        values.put("ZCREATORID", data.optInt("creator_id"));
        values.put("ZGROUPID", getGroupIdFromJson(data));
        values.put("ZIDENTIFIER", data.optString("identifier"));
        values.put("ZSMTOKEN", data.optString("smooch_token"));
        values.put("ZBOOKINGSTATUS", data.optString("booking_status"));
        values.put("ZROLE", TextUtils2.defaultIfBlank(data.optString("role"), "traveler"));
        // zjson is rebuilt from scratch here, unlike in updateVoyageFromJson, which merges into
        // the existing copy.
        values.put("zjson", buildVoyageJson(data).toString());
        final org.json.JSONArray safety_scores = data.optJSONArray("safety_scores");
        // The flag is 1 only for a present, non-empty safety_scores array, and hasSafetyScores
        // reads it back.
        values.put("ZHASSAFETYSCORES", safety_scores != null && safety_scores.length() > 0 ? 1 : 0);
        dao.update("ZVOYAGE", "zidmtrip=" + voyageId, values);
        GroupInfo.importGroups(dao, data.optJSONArray("group_infos"), -1, true, true);
        Journal.setMainVoyageJournal(voyageId, dao);
    }

    /**
     * Builds the zjson snapshot later read by readVoyageFromCursor, getMainVoyageFlightDetails and
     * isMainVoyagePendingBooking. optJSONArray returns null for an absent array, and org.json's
     * put with a null value removes the key, so missing arrays are simply absent from the
     * snapshot.
     */
    private static JSONObject buildVoyageJson(JSONObject data) throws JSONException {
        JSONObject jData;
        jData = new JSONObject();
        jData.put("voyage_type", data.optString("voyage_type"))
                .put("has_journal", data.optBoolean("has_journal"))
                .put("mobile_header_pictures", data.optJSONArray("mobile_header_pictures"))
                .put("trip_information_documents", data.optJSONArray("trip_information_documents"))
                .put("manage_allow_travellers_tracking", data.optBoolean("manage_allow_travellers_tracking"))
                .put("prompt_travellers_before_tracking_gps", data.optBoolean("prompt_travellers_before_tracking_gps"))
                .put("user_can_edit_destination_itinerary", data.optBoolean("user_can_edit_destination_itinerary"))
                .put("user_can_manage_flight", data.optBoolean("user_can_manage_flight"))
                .put("user_can_online_check_in", data.optBoolean("user_can_online_check_in"))
                .put("manage_flight_location", data.optString("manage_flight_location"))
                .put("manage_flight_website", data.optString("manage_flight_website"));
        jData.put("is_tour_leader", data.optBoolean("is_tour_leader"))
                .put("smooch_token", data.optString("smooch_token"))
                .put("group_id",
                        getGroupIdFromJson(data))
                .put("is_tour_leader", data.optBoolean("is_tour_leader"))
                .put("public_url", data.optString("public_url"))
                .put("identifier", data.optString("identifier"))
                .put("description", data.optString("description"))
                .put("menu_items", data.optJSONArray("menu_items"))
                .put("group_infos", data.optJSONArray("group_infos"))
                .put("creator_id", data.optInt("creator_id"))
                .put("role",
                        TextUtils2.defaultIfBlank(data.optString("role"), "traveler"));
        return jData;
    }

    /**
     * Removes a voyage's destinations and, when deleteAll is set, its row. Otherwise the row is
     * kept but marked for re-download, with zshouldupdate=1 and both timestamps -1. Before that,
     * guide data no longer needed is deleted. The method returns true even after an exception.
     */
    public static boolean removeVoyage(int voyageId, boolean deleteAll, DatabaseAccess dao) {
        Cursor c = null;
        try {
            final String activeFilter = " AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= "
                    + getOneDayAgoSql() + ")";
            // guide SKUs of this voyage and airport SKUs of the main voyage that no other active voyage uses
            c = dao.rawQuery(" SELECT  group_concat( '''' || sku || '''' ) from(  select distinct zdestinations.zguidesku as sku from zvoyage left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= "
                    + voyageId
                    + " and  ifnull(zdestinations.ztransport_type,'') != 'Plane' and  ifnull(zdestinations.ztransport_type,'') != 'Private Flight' and ifnull(zdestinations.zguidesku,'')!=''  and zdestinations.zguidesku not in (  select distinct zdestinations.zguidesku   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= "
                    + voyageId + activeFilter
                    + "  and ifnull(zdestinations.zguidesku,'')!=''  and  ifnull(zdestinations.ztransport_type,'') !=  'Plane'  and  ifnull(zdestinations.ztransport_type,'') !=  'Private Flight'  )  union    select distinct LOWER(zdestinations.zdeparture_iata) || '_airport'  as sku  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where zvoyage.zismain=1 and  ifnull(zdestinations.ztransport_type,'')  in (  'Plane'  , 'Private Flight')  and zdestinations.zdeparture_iata not in (  select distinct zdestinations.zdeparture_iata   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain!=1   and ifnull(zdestinations.zdeparture_iata,'')!='' "
                    + activeFilter
                    + " and  ifnull(zdestinations.ztransport_type,'')  in (  'Plane'  , 'Private Flight') )  union    select distinct LOWER(zdestinations.zarrival_iata) || '_airport'  as sku  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where zvoyage.zismain=1  and  ifnull(zdestinations.ztransport_type,'')   in (  'Plane'  , 'Private Flight')  and zdestinations.zarrival_iata not in (  select distinct zdestinations.zarrival_iata   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain!=1 "
                    + activeFilter
                    + "  and ifnull(zdestinations.zarrival_iata,'')!=''  and  ifnull(zdestinations.ztransport_type,'')  in (  'Plane'  , 'Private Flight') ) ) ",
                    null);
            if ((c != null) && c.moveToFirst()) {
                final Context context = dao.context;
                final String listGuideSkus =
                        c.getString(0);
                if (!TextUtils2.isBlank(listGuideSkus)) {
                    AppSettings.getInstance(context);

                    // delete Guide
                    GuideQueries.deleteGuideAndRelatedRows(dao, listGuideSkus);

                    // delete files
                    final StoragePaths storage = StoragePaths.getInstance(context);
                    new File(storage.databaseDir + "/").mkdirs();
                    // Quotes are stripped and the list is split on commas to get file names.
                    // Example: 'abc','lhr_airport' becomes abc and lhr_airport, and each gets its
                    // map file and route directory removed.
                    final String[] arr = listGuideSkus.replace("'", "").split(",");
                    for (String sku : arr) {
                        new File(storage.mapFilePath(sku)).delete();
                        FileUtil.deleteRecursively(new File(storage.routePath(sku)));
                    }
                }
            }
            // delete destinations
            dao.delete("ZDESTINATIONS", "zvoyageid=" + voyageId);

            // With deleteAll the row goes away. Otherwise the reset timestamps make
            // getVoyageTimestamps report -1, and zshouldupdate=1 surfaces as pendingSync in
            // readVoyageFromCursor.
            if (deleteAll)
                dao.delete("ZVOYAGE", "zidmtrip=" + voyageId);
            else {
                final ContentValues cv = new ContentValues();
                cv.put("zshouldupdate", "1");
                cv.put("ZUSERUPDATE", -1);
                cv.put("ZTIMESTAMP", -1);
                dao.update("ZVOYAGE",
                        "zidmtrip=" + voyageId, cv);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return true;
    }

    /**
     * Returns the main voyage name, or null when none is flagged or the query fails.
     */
    public static String getMainVoyageName(DatabaseAccess dao) {
        try (Cursor c = dao.rawQuery(
                " SELECT   ZNAME as ZVOYAGE_ZNAME FROM ZVOYAGE  WHERE zvoyage.zismain=1 ",
                null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * -1 signals that no voyage is main or that the query failed.
     */
    public static int getMainVoyageId(DatabaseAccess dao) {
        Cursor c = null;
        try {
            c = dao.rawQuery(" SELECT zidmtrip  FROM ZVOYAGE  WHERE  zvoyage.zismain=1 ",
                    null);
            if (c != null && c.moveToFirst())
                return c.getInt(0);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return -1;
    }

    /**
     * Does nothing unless the activity is still running. It fetches the user's voyages and treats
     * code 203 as nothing to import. A successful non-empty body is imported and response.code is
     * set to 220. A version-not-supported reply sets 505. Both of those return true, and every
     * other outcome, including a failed import, returns false without changing response.
     */
    public static boolean handleSyncResult(HttpResponse<?> response,
                                           BaseMtripActivity ctx) {
        if (ctx != null && !ctx.isFinishing()) {
            HttpResponse r = Client.getUserVoyagesWithTransport(ctx.getApplicationContext());
            if (null == r || r.code != 203) {
                if ((null != r) && r.isSuccess() && !TextUtils2.isBlank((String) r.body)) {
                    try {
                        JSONObject data = new JSONObject((String) r.body);
                        VoyageSync.importVoyages(data, ctx, ctx.getApplicationContext());
                        response.code = 220;
                        return true;
                    } catch (Exception ex2) {
                        ExceptionReporter.logException(ex2, false);
                    }
                } else if ((null != r) && r.isVersionNotSupported()) {
                    response.code = 505;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A blank status counts as confirmed, and the comparison ignores case, so "Confirmed" also
     * passes.
     */
    public static boolean isConfirmedOrEmptyStatus(final String status) {
        return (TextUtils2.isBlank(status) || "confirmed".equalsIgnoreCase(status));
    }

    /**
     * Builds one SELECT whose column aliases are exactly the names readVoyageFromCursor looks up.
     * It returns null when no voyage is main or the query fails.
     */
    public static TripDetails loadMainVoyage(boolean loadGroupInfo,
                                             boolean isMainVoyageContext, DatabaseAccess dao) {
        final String tag = dao.getClass().getName();
        final Placeholder placeHolder = new Placeholder();
        try {
            final StringBuilder query = new StringBuilder(" SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE , ZENDDATE as ZVOYAGE_ZENDDATE , ZNAME as ZVOYAGE_ZNAME , ZIDMTRIP as ZVOYAGE_ZIDMTRIP , zjson as ZZVOYAGEJSON , ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION , ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION , ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT , ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON , ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , zvoyage.ZROLE as ZVOYAGE_ZROLE , ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS , zvoyage.ZIDENTIFIER as ZVOYAGE_IDENTIFIER , zvoyage.ZSMTOKEN as ZVOYAGE_SMTOKEN,"
                    + getIsOnlineSql() + ","
                    + getHasBookingSql() + "," + AncillaryInfo.ancillaryIdSubquery("create_new_voyage") + " as HAS_CREATE_TRAVEL"
                    + " , (select count(*) from zaccommodation where zaccommodation.zvoyageid=zvoyage.zidmtrip and zaccommodation.zhasvc=1)"
                    + " + (select count(*) from zdestinations where zdestinations.zvoyageid=zvoyage.zidmtrip and zdestinations.zhasvc=1) as ZVOYAGE_ZHAS_AT_LEASE_ONE_VC");

            // When group info is requested, the user's position is bound as the only argument, so
            // the group-info query must contain exactly one placeholder. Without it no arguments
            // are bound.
            query.append(loadGroupInfo
                    ? " ,  ( " + TripDataHelper.buildGroupInfoQuery() + " )" +
                    " as  ZVOYAGE_ZGROUPINFO_DATA"
                    : "");

            String shareFlightQ = "";
            // The share-flight columns exist only in the main-voyage context, so
            // readVoyageFromCursor leaves lastStop unset otherwise.
            if (isMainVoyageContext) {
                final String ancIfon = AncillaryInfo.groupAncillarySubquery("share_flight_status");
                // The share-flight flag is 1 only while the trip ends at or after the one-day
                // cut-off and the share_flight_status ancillary is present.
                final String isShareFlight = " ( ZVOYAGE.zenddate>=  " + getOneDayAgoSql() + " and "
                        + AncillaryInfo.ancillaryIdSubquery("share_flight_status") + "  >0  ) as ZHASSHAREFLIGHTSTATUS";
                // ZENDDATE is in milliseconds and strftime gives seconds, hence the division by
                // 1000. The column holds the key of the first linked plane destination that has
                // not yet ended.
                shareFlightQ = " , " + ancIfon
                        + " as share_flight_status,  (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip   and DEST.ztransport_type='Plane'  and ifnull(DEST.ZISLINKED,-1)=1 and DEST.ZENDDATE / 1000  >= abs(strftime('%s', datetime('now') ) )  limit 1 )  as ZHAS_AT_LEASE_ONE_FLIGHT,"
                        + isShareFlight;
            }
            final String sql = query.append(shareFlightQ)
                    .append(" FROM ZVOYAGE  WHERE zvoyage.zismain=1 ").toString();
            try (Cursor c = dao.rawQuery(sql, loadGroupInfo
                    ? new String[]{String.valueOf(AppSettings.getInstance(dao.context).getUserInfo(dao.context).position)} : null)) {
                if (c != null && c.moveToFirst()) {
                    return readVoyageFromCursor(dao.context, c);
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Gives ZISONLINE, which is 1 when the trip ended before the cut-off, or when the
     * download_data ancillary is present and ZISOFFLINE is 0 or NULL. Example: a trip that ended
     * two days ago is always online, while an active trip with ZISOFFLINE=1 is not.
     */
    public static String getIsOnlineSql() {
        return " ( ZVOYAGE.zenddate<  " + getOneDayAgoSql() + " or "
                + AncillaryInfo.ancillaryIdSubquery("download_data") + "  >0  and  ifnull(zvoyage.ZISOFFLINE,0)==0 ) " +
                " as ZISONLINE";
    }

    /**
     * Yields the id of the first booking-type ancillary linked to the voyage's group, or NULL.
     * Readers treat any value above zero as having a booking.
     */
    public static String getHasBookingSql() {
        return " (" + getAncillarySubquerySql() + " ) as ZHAS_BOOKING ";
    }

    /**
     * Columns read without a -1 check must be present in the query. Columns checked against -1 are
     * optional, which is why the narrower loadMainVoyageSimple query can use the same reader. Bad
     * zjson or a malformed group-info field throws to the caller.
     */
    public static TripDetails readVoyageFromCursor(
            Context ctx,
            Cursor c) throws Exception {
        final TripDetails details = new TripDetails();
        final long startDate;
        final long endtDate;
        final String json;
        int index;

        details.role = c.getString(c.getColumnIndex("ZVOYAGE_ZROLE"));
        details.bookingStatus =
                c.getString(c.getColumnIndex("ZVOYAGE_ZBOOKINGSTATUS"));
        details.subtitle =
                c.getString(c.getColumnIndex("ZVOYAGE_IDENTIFIER"));
        details.tripCode =
                c.getString(c.getColumnIndex("ZVOYAGE_SMTOKEN"));
        startDate = c.getLong(c.getColumnIndex("ZVOYAGE_ZSTARTDATE"));
        endtDate = c.getLong(c.getColumnIndex("ZVOYAGE_ZENDDATE"));
        index = c.getColumnIndex("ZVOYAGE_HAS_CRUISE");
        if (index != -1)
            details.locationCached = (1 == c.getInt(index));

        // Travel dates and the ship-stop point are read only when both dates are above 1, so
        // undated trips carry neither.
        if (startDate > 1 && endtDate > 1) {
            details.travelDates = new Date[]{new Date(DateUtil.convertTimeZone(startDate, true)),
                    new Date(DateUtil.convertTimeZone(endtDate, true))};
            details.lastLocation = new org.mapsforge.geo.GeoPoint(c.getDouble(c.getColumnIndex("ZVOYAGE_ZSHIPLAT")),
                    c.getDouble(c.getColumnIndex("ZVOYAGE_ZSHIPLON")));
            details.locationFreshUntil = c.getLong(c.getColumnIndex("ZVOYAGE_ZEXPIRATION"));
        }
        details.name =
                c.getString(c.getColumnIndex("ZVOYAGE_ZNAME"));
        details.tripId = c.getInt(c.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
        // Compares the current time with the raw end date. An undated trip (end 0) therefore
        // starts with canRoute false, and the check further down may clear it again.
        details.canRoute = Calendar.getInstance().getTimeInMillis() <= endtDate;
        details.reviewed =
                !TextUtils2.isBlank(c.getString(c.getColumnIndex("ZVOYAGE_ZDESCRIPTION")));
        details.pendingSync =
                (1 == c.getInt(c.getColumnIndex("ZVOYAGE_ZSHOULDUPDATE")));
        final boolean hasBooking = (DatabaseAccess.getIntColumn(c, "ZHAS_BOOKING") > 0);
        index = c.getColumnIndex("ZANCIDASATIS");
        // closed starts true only for a confirmed or blank booking status, a traveler role and a
        // non-blank ZANCIDASATIS column. It is narrowed later by the creator check.
        details.closed = isConfirmedOrEmptyStatus(details.bookingStatus) && !TravelerInfo.isNotTravelerRole(details.role) &&
                (index != -1) && !TextUtils2.isBlank(c.getString(index));
        details.groupId = c.getInt(c.getColumnIndex("ZVOYAGE_ZGROUPID"));
        details.notified = DatabaseAccess.getIntColumn(c, "HAS_CREATE_TRAVEL") > 0;
        details.canSkip = DatabaseAccess.getIntColumn(c, "share_voyage") > 0;
        details.canEdit = DatabaseAccess.getIntColumn(c, "add_to_itinerary") > 0;
        details.offline = DatabaseAccess.getIntColumn(c, "special_users_access_chat") > 0;
        json = c.getString(c.getColumnIndex("ZZVOYAGEJSON"));
        if (!TextUtils2.isBlank(json)) {
            final JSONObject jData = new JSONObject(json);

            // load attachments
            details.setAttachments(jData.optJSONArray("trip_information_documents"));
            details.setImages(jData.optJSONArray("mobile_header_pictures"));
            // Group info status
            boolean hasGroupStatus = false;
            index = c.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA");
            if (index != -1) {
                final String debugGroupInfo = c.getString(index);
                if (!TextUtils2.isBlank(debugGroupInfo)) {
                    // name, group id, picture url and status
                    final String[] data = debugGroupInfo.split("---###---");
                    // The field must split into exactly four parts. Example:
                    // Team---###---12---###---pic---###---1 gives group 12 and a status of true.
                    // Any other count leaves hasGroupStatus false, and a non-numeric id or status
                    // throws NumberFormatException.
                    if (null != data && (4) == data.length) {
                        // The group item stands in only when the voyage has no header images.
                        if (!details.hasImages()) {
                            details.tripItem = new GroupInfo(Integer.valueOf(data[1]));
                            details.tripItem.name = data[0];
                            details.tripItem.pictureUrl = data[2];
                        }
                        hasGroupStatus = (1 == Integer.valueOf(data[3]));
                    }
                }
            }

            details.applySettings(jData);
            // Uses creatorId as set by applySettings just above. When the creator is the current
            // user, closed is dropped.
            details.closed = details.closed && (details.creatorId <= 0 ||
                    (details.creatorId != AppSettings.getShareId(ctx)));
            final boolean hasVoucher = DatabaseAccess.getIntColumn(c, "ZVOYAGE_ZHAS_AT_LEASE_ONE_VC") > 0;
            details.loadVisibleItems(
                    hasBooking,
                    hasGroupStatus,
                    DatabaseAccess.getIntColumn(c, "ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE") > 0,
                    hasVoucher,
                    details.canSkip,
                    true,
                    jData.optJSONArray("menu_items"),
                    details.offline,
                    ctx);

            details.travelType = DatabaseAccess.getString(c, "ZVOYAGE_ZTRAVELTYPE");
        }
        // Routing stays allowed only when legacyFlag or canEdit is set.
        if (details.canRoute && (!details.legacyFlag && !details.canEdit)) {
            details.canRoute = false;
        }

        index = c.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2");
        // firstStop is parsed only when that guide column is present and at least 1, and the
        // booking is confirmed or blank.
        if ((-1 != index) && (1 <= c.getInt(index)) && isConfirmedOrEmptyStatus(details.bookingStatus)) {
            details.firstStop = AncillaryInfo.parseAncillaryItem(
                    "download_data",
                    c,
                    ctx);
        }

        index = c.getColumnIndex("ZISONLINE");
        if (index != -1) {
            // Besides setting sortable, this pushes the online state into MapManager, a side
            // effect outside the returned object.
            details.sortable = (1 == c.getInt(index));
            MapManager.setDebug(details.sortable);
        }
        index = c.getColumnIndex("ZHASSHAREFLIGHTSTATUS");
        // lastStop needs both the share-flight flag and a future linked flight, and loadMainVoyage
        // selects those columns only in the main-voyage context.
        if ((-1 != index) && (1 <= c.getInt(index)) && isConfirmedOrEmptyStatus(details.bookingStatus)) {
            index = c.getColumnIndex("ZHAS_AT_LEASE_ONE_FLIGHT");
            if ((-1 != index) && (1 <= c.getInt(index))) {
                details.lastStop = AncillaryInfo.parseAncillaryItem(
                        "share_flight_status",
                        c,
                        ctx);
            }
        }

        details.visible = DatabaseAccess.getIntColumn(c, "create_events") > 0;
        details.expanded = DatabaseAccess.getIntColumn(c, "import_calendar_events") > 0;
        // pinned requires that the location is not cached and that the itinerary_map column is
        // above zero.
        details.pinned = !details.locationCached && (DatabaseAccess.getIntColumn(c, "itinerary_map") > 0);
        return details;
    }

    /**
     * Lists the ancillary types that count as a booking. The subquery refers to the outer zvoyage
     * row, so it only works inside a query over ZVOYAGE.
     */
    private static String getAncillarySubquerySql() {
        return new StringBuilder(" select zancillary.zidmtrip from zgroupancillary  left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  where  zgroupancillary.zgroupid=zvoyage.zgroupid  and   zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others') limit 1 ")
                .toString();
    }

    /**
     * Returns three flags. [0] is true when the group's contact text contains any listed channel
     * keyword, using LIKE substring matching. [1] is true when the voyage has a booking. [2] is
     * true when the main voyage id is positive. The group is chosen with the same join and
     * ordering as getMainVoyageSummary. All three are false when no row matches or the query
     * fails.
     */
    public static boolean[] getGroupContactFlags(DatabaseAccess dao) {
        String contactInfo = "ZGROUPINFO.ZGROUPCONTACTS like '%email%'  or ZGROUPINFO.ZGROUPCONTACTS like '%website%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%whatsapp%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat_account%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%smooch%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%sms%' " +
                " or ZGROUPINFO.ZGROUPCONTACTS like '%phone%'";
        final String sql = " select  coalesce( " + contactInfo + " ,'') ," +
                " " + getHasBookingSql() + "," +
                " zvoyage. zidmtrip  from zgroupinfo " +
                " left join zvoyage on zvoyage.zismain=1 " +
                "  where  (zgroupinfo.zgroupid>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID)" +
                " or zgroupinfo.zuser=" + AppSettings.getShareId(dao.context) +
                " order by zgroupinfo.zuser desc" +
                "  limit 1 ";
        try (Cursor c = dao.rawQuery(sql, null)) {
            if (c != null && c.moveToFirst())
                return new boolean[]{c.getInt(0) == 1, c.getInt(1) > 0,  c.getInt(2)>0};
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return new boolean[]{false, false, false};
    }

    /**
     * Reads the main voyage with fewer columns than loadMainVoyage but adds the calendar
     * ancillaries. Without ZISONLINE, group info and share-flight columns, readVoyageFromCursor
     * skips those branches.
     */
    public static TripDetails loadMainVoyageSimple(DatabaseAccess dao) {
        final String tag = dao.getClass().getName();
        final Placeholder placeHolder = new Placeholder();
        try (Cursor c = dao.rawQuery(" SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE , ZENDDATE as ZVOYAGE_ZENDDATE , ZNAME as ZVOYAGE_ZNAME , ZIDMTRIP as ZVOYAGE_ZIDMTRIP , zjson as ZZVOYAGEJSON , ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION , ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION , ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT , ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON , ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , zvoyage.ZROLE as ZVOYAGE_ZROLE , zvoyage.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS , zvoyage.ZIDENTIFIER as ZVOYAGE_IDENTIFIER , zvoyage.ZSMTOKEN as ZVOYAGE_SMTOKEN,"
                        + getHasBookingSql() + "," + AncillaryInfo.ancillaryIdSubquery("import_calendar_events")
                        + " as import_calendar_events,"
                        + AncillaryInfo.ancillaryIdSubquery("create_events")
                        + " as create_events FROM ZVOYAGE  WHERE zvoyage.zismain=1 ",
                null)) {
            if (c != null && c.moveToFirst()) {
                return readVoyageFromCursor(dao.context, c);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Flips ZISOFFLINE between 1 and 0 on the main voyage, and a NULL becomes 1 because NULL==1 is
     * not true. The result comes from MapManager.setDebug(false). A failure returns true.
     */
    public static boolean toggleMainVoyageOffline(DatabaseAccess dao) {
        try {
            dao.execSql(" update zvoyage set ZISOFFLINE = (case when ZISOFFLINE==1 then 0 else 1 end)  where  zvoyage.zismain=1 ");
            return MapManager.setDebug(false);
        } catch (Exception ex2) {
            ExceptionReporter.logException(ex2, false);
        }
        return true;
    }

    /**
     * Appends to the caller's list and returns that same list. Plane legs of the main voyage are
     * added in day and start order, provided both IATA codes and the visits JSON are present.
     * Hidden items are skipped, and a parse failure stops the loop, keeping the items already
     * added.
     */
    public static ArrayList<FlightItem> collectPlaneDestinations(ArrayList<FlightItem> destinations, DatabaseAccess dao) {
        final String tag = dao.getClass().getName();

        final Placeholder placeHolder = new Placeholder();
        try {
            final SimpleDateFormat format = IsoDateFormats.newDateTimeFormat();
            try (Cursor c = dao.rawQuery(" select zdestinations.zidmtrip as ZDS_ZIDM, zdestinations.zvisits as ZDEST_ZVISITS from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip   where  zvoyage.zismain=1  and zdestinations.ztransport_type= ?  and ifnull(zdestinations.ZDEPARTURE_IATA,'')!=''  and ifnull(zdestinations.ZARRIVAL_IATA,'')!=''  order by  zdestinations.zday asc,zdestinations.zstartdate asc ",
                    new String[]{"Plane"})) {
                while (c != null && c.moveToNext()) {
                    final String data = c.getString(c.getColumnIndex("ZDEST_ZVISITS"));
                    if (!TextUtils2.isBlank(data)) {
                        final int destinationId = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
                        FlightItem item = new FlightItem(destinationId, new JSONObject(data), format, dao.context);
                        if (!item.hidden)
                            destinations.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return destinations;
    }

    /**
     * COMING_TRIP is listed first whenever the query opens. PAST_TRIP requires a traveler-role
     * voyage that ended before the cut-off. APPROUVER requires an active voyage with a
     * non-traveler role. APPROUVAL_REQUEST requires an active approver voyage. An approver voyage
     * is also outside the four traveler roles, so it adds both of the last two entries. NULL roles
     * match none of the subqueries.
     */
    public static LinkedList<String> getTripCategories(DatabaseAccess dao) {
        final LinkedList<String> categories = new LinkedList<>();
        final String oneDayAgo = getOneDayAgoSql();
        final String activeFilter = " AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= "
                + oneDayAgo + ")";
        try (Cursor c = dao.rawQuery(" select     (   SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    where    zrole in ( ? ,?,?,?)   and (   ZVOYAGE.zenddate <  "
                        + oneDayAgo
                        + ")   limit 1  )   as ZPASTRIP  , (  SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    where    zrole not in ( ? ,?,?,?)  "
                        + activeFilter
                        + " limit 1  )   as ZHASMYTRAVELERS  , (  SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    where    zrole = ?  "
                        + activeFilter + " limit 1  )   as ZHASAPPOVER  "
                , new String[]{
                        // past trip query
                        "traveler", "tour_leader",
                        "principal",
                        "lead_traveler",
                        // approvers query
                        "traveler", "tour_leader",
                        "principal",
                        "lead_traveler",
                        "approver"})) {
            // always listed
            categories.add("COMING_TRIP");
            if (c != null && c.moveToFirst()) {
                if (c.getInt(c.getColumnIndex("ZPASTRIP")) > 0)
                    categories.add("PAST_TRIP");
                if (c.getInt(c.getColumnIndex("ZHASMYTRAVELERS")) > 0)
                    categories.add("APPROUVER");
                if (c.getInt(c.getColumnIndex("ZHASAPPOVER")) > 0)
                    categories.add("APPROUVAL_REQUEST");
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return categories;
    }


    /**
     * A positive id targets that voyage, while zero or a negative id targets the main voyage.
     */
    public static void setVoyageScheduled(boolean scheduled, DatabaseAccess dao, int voyageId) {
        try {
            dao.execSql(" update zvoyage set ZISSCHEDULED= " + (scheduled ? 1 : 0) + " where "
                    + (voyageId > 0 ?
                    " zvoyage.zidmtrip=" + voyageId
                    : "zvoyage.zismain=1"));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * True when the stored role is not a traveler role. Otherwise, in a client context, it is true
     * when booking_status is neither blank nor confirmed. Missing or unreadable JSON gives false.
     */
    public static boolean isMainVoyagePendingBooking(boolean clientContext, DatabaseAccess dao) {
        boolean pendingBooking = false;
        JSONObject jData = getMainVoyageJson(dao);
        if (null != jData) {
            pendingBooking = TravelerInfo.isNotTravelerRole(jData.optString("role"));
        }
        if ((null != jData) && !pendingBooking && clientContext) {
            pendingBooking = !isConfirmedOrEmptyStatus(jData.optString("booking_status"));
        }
        return pendingBooking;
    }

    /**
     * The given ids are joined into the NOT IN list, and the ids of all other voyages are
     * returned. A query failure returns the rows read so far.
     */
    public static ArrayList<Integer> getVoyageIdsExcluding(ArrayList<Integer> voyageIds, DatabaseAccess dao) {
        final ArrayList<Integer> output = new ArrayList<>();
        try (Cursor c = dao.rawQuery("select ZVOYAGE.zidmtrip from ZVOYAGE where  zidmtrip not in ("
                + TextUtils2.join(voyageIds) + ")", null)) {
            while (c != null && c.moveToNext()) {
                output.add(c.getInt(0));
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return output;
    }

    /**
     * Returns one row per distinct status from the same set used by the max column, ordered
     * pending, confirmed, cancelled, then the rest. The caller closes the cursor, and null means
     * failure.
     */
    public static Cursor queryBookingStatuses(DatabaseAccess dao) {
        try {
            return (dao.rawQuery("select travel.ZBOOKINGSTATUS from ZVOYAGE travel  where "
                            + VoyageQueries.getTravelBookingConditionSql()
                            + " group by travel.ZBOOKINGSTATUS  order by  case WHEN travel.ZBOOKINGSTATUS ='pending' THEN 1 else  (case WHEN travel.ZBOOKINGSTATUS ='confirmed' THEN 2 else  (case WHEN travel.ZBOOKINGSTATUS ='cancelled' THEN 3 else 4 end )  end )  end asc ",
                    null));

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Reads voyage.lock_timestamp, parses it as a GMT date-time and formats it with the device's
     * default medium date and short time style. Blank input, a missing voyage object, which throws
     * and is caught, or a parse failure all give "".
     */
    public static String formatLockTimestamp(final String lastUpdateData) {
        try {
            if (!TextUtils2.isBlank(lastUpdateData)) {
                final String lock_timestamp =
                        new JSONObject(lastUpdateData).optJSONObject("voyage").optString("lock_timestamp");
                if (!TextUtils2.isBlank(lock_timestamp)) {
                    final SimpleDateFormat isoFormat = IsoDateFormats.newDateTimeFormat();
                    isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return TextUtils2.emptyIfNull(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(isoFormat.parse(lock_timestamp)));
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return "";
    }

    /**
     * Reads the flag written by fillVoyageValues. Only the value 1 counts, and a missing main
     * voyage gives false.
     */
    public static boolean hasSafetyScores(DatabaseAccess dao) {
        boolean hasScores = false;
        try (Cursor c = dao.rawQuery(" select  ZVOYAGE.ZHASSAFETYSCORES  from ZVOYAGE  where ZVOYAGE.zismain=1",
                null)) {
            if (c != null && c.moveToFirst()) {
                hasScores = (c.getInt(0) == 1);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return hasScores;
    }
}
