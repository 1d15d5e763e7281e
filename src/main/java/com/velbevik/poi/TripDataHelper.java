package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tahiti.R;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.deeplink.ImageRef;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.vcc.VccListFragment.VccItem;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads and writes the ZDESTINATIONS rows of a voyage: its transports, cruise stops, destinations
 * and the day rows of its main trip. Every row keeps its source JSON in ZVISITS.
 */
public final class TripDataHelper {

    private static final String MAIN_VOYAGE_ID = " (select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) ";
    /**
     * The POI of a stay row: its guide POI (ZPOI_ID) or the user's own POI (ZUSER_POI).
     */
    private static final String STAY_POI = " ((ZDESTINATIONS.ZPOI_ID > 0 and ZPOI.ZIDMTRIP = ZDESTINATIONS.ZPOI_ID) "
            + " or (ZDESTINATIONS.ZUSER_POI > 0 and ZPOI.ZIDSHARE = ZDESTINATIONS.ZUSER_POI)) ";

    private TripDataHelper() {
    }

    /**
     * The stored JSON of the voyage item with this id (a transport, cruise or activity), or null.
     */
    public static String getDestinationVisits(int itemId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select zvisits from zdestinations where zidmtrip = ? order by z_pk desc limit 1",
                new String[]{String.valueOf(itemId)})) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * As getDestinationVisits, for the item of one voyage only.
     */
    public static String getVisitsByVoyageAndDestination(DatabaseAccess db, int destinationId, int voyageId) {
        try (Cursor c = db.rawQuery("select zvisits from zdestinations where zidmtrip = ? and zvoyageid = ? limit 1",
                new String[]{String.valueOf(destinationId), String.valueOf(voyageId)})) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Every row of the main voyage shown in its itinerary, by day then start date. Besides the
     * ZDESTINATIONS columns it gives the translated name (ZDS_ZNAME2), the guide records
     * (ZDS_GUIDE_LIST: sku, guide name, guide id, item id, map package; ZDS_GUIDE_MAP_LIST: sku,
     * guide id, item id, picture url; entries joined by "_#_"), the first visit of a main-trip day
     * (ZFIRSTVISITINFO: POI name, picture file, picture id, picture url), the first transport
     * option from the accommodation (ZANCIDIRECTOACC), a stay's POI address
     * (ZACCOMMODATION_ADDRESS), its check-in time, UTC offset, POI latitude and longitude and
     * chain code (ZACCOMMODATION_ZUTCOFFSET), and the group ancillary offered on the row (ZANCIDA:
     * the hotel booking on a stay, the airport transfer on a flight).
     */
    public static Cursor queryDestinations(SuggestionDao db) {
        final String language = AppSettings.getLanguageCode(db.context);
        final String sql = " SELECT ZDESTINATIONS.Z_PK as _id "
                + ", ZDESTINATIONS.ZIDMTRIP as ZDS_ZIDM "
                + ", ZDESTINATIONS.ZNAME as ZDS_ZNAME "
                + ", coalesce(DESTINATIONTRANSLATION.ZNAME, DESTINATIONPOITRANSLATION.ZNAME, DESTINATIONPOIUSERTRANSLATION.ZNAME) as ZDS_ZNAME2 "
                + ", ZDESTINATIONS.ZGUIDENAME as ZDS_GUIDENAME "
                + ", ZDESTINATIONS.ZGUIDESKU as ZGUIDE_SKU "
                + ", ZDESTINATIONS.ZGUIDESSKU as ZDS_GUIDE_SKU_LIST "
                + ", " + guideListColumn() + " as ZDS_GUIDE_LIST "
                + ", " + guideMapListColumn() + " as ZDS_GUIDE_MAP_LIST "
                + ", ZDESTINATIONS.ZSTARTDATE as zdestinations_zstartdate "
                + ", ZDESTINATIONS.ZENDDATE as ZDESTINATIONS_zenddate "
                + ", ZDESTINATIONS.ZSTARTDATE_TZR as ZDEST_zstartdate_tzr "
                + ", ifnull(ZDESTINATIONS.ZENDDATE_TZR, ZDESTINATIONS.ZENDDATE) as REAL_END_DATE "
                + ", ZDESTINATIONS.ZDAY as ZDS_ZDAY "
                + ", ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION "
                + ", ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP "
                + ", ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI "
                + ", ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS "
                + ", ZDESTINATIONS.ZSKPKG as ZDS_ZSKPKG "
                + ", ZDESTINATIONS.ZTRIPGEOPOINT as ZDS_ZTRIPGEOPOINT "
                + ", case when ZDESTINATIONS.ZLATITUDE is not null and ZDESTINATIONS.ZLONGITUDE is not null "
                + " then ZDESTINATIONS.ZLATITUDE || ';' || ZDESTINATIONS.ZLONGITUDE else ZDESTINATIONS.ZTRIPGEOPOINT end as ZDESTINATION_GEOPOINT "
                + ", ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE "
                + ", ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY "
                + ", ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY "
                + ", ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME "
                + ", ZDESTINATIONS.ZCRUISEID as ZDS_CRUISEID "
                + ", ZDESTINATIONS.ZSTARTTIME as ZDS_STARTTIME "
                + ", ZDESTINATIONS.ZENDTIME as ZDS_ENDTIME "
                + ", ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID "
                + ", ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS "
                + ", ZDESTINATIONS.ZHASSAFETYSCORES as ZDEST_ZHASSAFETYSCORES "
                + ", ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION "
                + ", ZDESTINATIONS.ZPOI_ID as ZPOI_ID "
                + ", ZDESTINATIONS.ZUSER_POI as ZUSER_POI "
                + ", ZDESTINATIONS.ZHASBOOKAIRPORT as ZHAS_BOOKING_AIRPORT "
                + ", ZDESTINATIONS.ZHASACCO as ZHAS_BOOK_ACCO "
                + ", ZDESTINATIONS.ZHASCHECKING as ZHAS_CHEKING "
                + ", ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN "
                + ", ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN "
                + ", ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME "
                + ", (select ZPOI.ZADDRESS from ZPOI where " + STAY_POI + " limit 1) as ZACCOMMODATION_ADDRESS "
                + ", (select ifnull(ZACCOMMODATION.ZCHECKINTIME,'') || '---###---' || ifnull(ZACCOMMODATION.ZUTCOFFSET,'') "
                + " || '---###---' || ifnull(ZPOI.ZLATITUDE,'') || '---###---' || ifnull(ZPOI.ZLONGITUDE,'') "
                + " || '---###---' || ifnull(ZACCOMMODATION.ZCHAINCODE,'') from ZACCOMMODATION left join ZPOI on " + STAY_POI
                + " where ZACCOMMODATION.ZVOYAGEID = ZDESTINATIONS.ZVOYAGEID and (ZACCOMMODATION.ZPOI = ZDESTINATIONS.ZPOI_ID "
                + " or ZACCOMMODATION.ZPOIIDSHARE = ZDESTINATIONS.ZUSER_POI) order by ZACCOMMODATION.ZSTARTDATE asc limit 1) as ZACCOMMODATION_ZUTCOFFSET "
                + ", case when ifnull(ZDESTINATIONS.ZPOI_ID,0) > 0 or ifnull(ZDESTINATIONS.ZUSER_POI,0) > 0 then "
                + AncillaryInfo.groupAncillarySubquery("accommodation")
                + " when ZDESTINATIONS.ZTRANSPORT_TYPE in ('Plane', 'Private Flight') then "
                + AncillaryInfo.groupAncillarySubquery("airport_transfer") + " end as ZANCIDA "
                + ", ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL "
                + ", ZVOYAGE.ZIDMTRIP as ZVOYAGE_ZIDMTRIP "
                + ", ZVOYAGE.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE "
                + ", ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE "
                + ", (select ifnull(ZPOI.ZNAME,'') || '---###---' || ifnull(FIRSTPICTURE.ZIMAGEFILENAME,'') || '---###---' "
                + " || ifnull(FIRSTPICTURE.ZIDMTRIP,-1) || '---###---' || '' "
                + " from ZVISIT join ZTRIP on ZTRIP.Z_PK = ZVISIT.ZTRIP join ZPOI on ZPOI.ZIDMTRIP = ZVISIT.ZPOI "
                + " left join ZPICTURE FIRSTPICTURE on FIRSTPICTURE.Z_PK = (select P.Z_PK from ZPICTURE P where P.ZPOI = ZPOI.ZIDMTRIP order by P.ZPOSITION asc limit 1) "
                + " where ZTRIP.ZIDSHARE = ZDESTINATIONS.ZMAINTRIP and ZVISIT.ZDAYNUMBER = ZDESTINATIONS.ZDAYDESTINATION "
                + " order by ZVISIT.ZORDERINPERIOD asc limit 1) as ZFIRSTVISITINFO "
                + ", (select count(*) from ZVISIT join ZTRIP on ZTRIP.Z_PK = ZVISIT.ZTRIP "
                + " where ZTRIP.ZIDSHARE = ZDESTINATIONS.ZMAINTRIP and ZVISIT.ZDAYNUMBER = ZDESTINATIONS.ZDAYDESTINATION) as ZHASVISIT "
                + ", (select ifnull(ZTITLE,'') || '---###---' || ifnull(ZTOTALDURATION,'') || '---###---' || ifnull(ZSYMBOL,'') "
                + " || '---###---' || ifnull(ZPRICE,'') || '---###---' || ifnull(ZPRICELOW,'') || '---###---' || ifnull(ZPRICEHIGH,'') "
                + " from ZTRANSPORTOPTION where ZTRANSPORTOPTION.ZACCOMMODATIONID = ZDESTINATIONS.ZIDMTRIPACCOMMODATION "
                + " and ZTRANSPORTOPTION.ZDEPTRANSPORTID = ZDESTINATIONS.ZIDMTRIP order by ZTRANSPORTOPTION.ZPOSITION asc limit 1) as ZANCIDIRECTOACC "
                + " FROM ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZVOYAGE.ZIDMTRIP = ZDESTINATIONS.ZVOYAGEID "
                + SqlFragments.destinationTranslationJoins(language)
                + SqlFragments.airlineCompanyJoin(language)
                + " WHERE ZVOYAGE.ZISMAIN = 1 AND ifnull(ZDESTINATIONS.ZSHOWINDESTINATION, 1) = 1 "
                + " ORDER BY ZDESTINATIONS.ZDAY asc, ZDESTINATIONS.ZSTARTDATE asc, ZDESTINATIONS.Z_PK asc ";
        try {
            return db.rawQuery(sql, null);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    private static String guideListColumn() {
        return " case when ifnull(ZDESTINATIONS.ZGUIDESKU,'') = '' then null else ZDESTINATIONS.ZGUIDESKU || '---###---' "
                + " || ifnull(ZDESTINATIONS.ZGUIDENAME,'') || '---###---' || ifnull(ZDESTINATIONS.ZGUIDEID,-1) || '---###---' "
                + " || ifnull(ZDESTINATIONS.ZIDMTRIP,-1) || '---###---' || ifnull(ZDESTINATIONS.ZSKPKG,'') end ";
    }

    private static String guideMapListColumn() {
        return " case when ifnull(ZDESTINATIONS.ZGUIDESKU,'') = '' then null else ZDESTINATIONS.ZGUIDESKU || '---###---' "
                + " || ifnull(ZDESTINATIONS.ZGUIDEID,-1) || '---###---' || ifnull(ZDESTINATIONS.ZIDMTRIP,-1) || '---###---' "
                + " || ifnull(ZDESTINATIONS.ZPICTUREURI,'') end ";
    }

    /**
     * "Day n", followed by the name of the day's first visit (field 0 of ZFIRSTVISITINFO) when
     * there is one.
     */
    public static String buildDayTitle(String[] firstVisitInfo, int day, Context context) {
        final String title = context.getString(R.string.Day) + " " + day;
        if (firstVisitInfo != null && firstVisitInfo.length > 0 && !TextUtils2.isBlank(firstVisitInfo[0])) {
            return title + " - " + firstVisitInfo[0];
        }
        return title;
    }

    /**
     * The row's day (ZDS_ZDAY) when set, else its day counted from the voyage start
     * (ZVOYAGE_ZSTARTDATE), 1 for the first day. 0 when neither is known.
     */
    public static int getDayIndex(Cursor cursor, long startMillis) {
        final int day = DatabaseAccess.getIntColumn(cursor, "ZDS_ZDAY");
        if (day > 0) {
            return day;
        }
        final int index = cursor.getColumnIndex("ZVOYAGE_ZSTARTDATE");
        if (index < 0 || startMillis <= 0) {
            return 0;
        }
        final long voyageStart = cursor.getLong(index);
        if (voyageStart <= 0 || startMillis < voyageStart) {
            return 0;
        }
        return (int) ((startOfDay(startMillis) - startOfDay(voyageStart)) / 86400000L) + 1;
    }

    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The 1-based index of the trip day that holds date, or -1 when no day does (or there are no
     * days).
     */
    public static int findDayOfDate(Date date, Date[] tripDays) {
        if (date == null || tripDays == null) {
            return -1;
        }
        final long day = startOfDay(date.getTime());
        for (int i = 0; i < tripDays.length; i++) {
            if (tripDays[i] != null && startOfDay(tripDays[i].getTime()) == day) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Parses the first non-blank of the two texts (an estimated time, then the scheduled one);
     * 0 when both are blank.
     */
    public static long parseFirstDate(SimpleDateFormat format, String first, String second) throws ParseException {
        if (!TextUtils2.isBlank(first)) {
            return format.parse(first).getTime();
        }
        if (!TextUtils2.isBlank(second)) {
            return format.parse(second).getTime();
        }
        return 0L;
    }

    /**
     * The selected guide as one ZDS_GUIDE_LIST record in fileName (sku, name, guide id, picture url,
     * download status); active unless a main voyage has ended. Null without a selected guide.
     */
    public static ImageRef loadSelectedGuide(SuggestionDao db) {
        try (Cursor c = db.rawQuery("select zguide.zsku || '---###---' || ifnull(zguide.zname,'') || '---###---' "
                + " || zguide.zidmtrip || '---###---' || '---###---' || ifnull(zguide.zdownloadstatus,2) as ZDS_GUIDE_LIST, "
                + " (select ifnull(zvoyage.zenddate,0) from zvoyage where zvoyage.zismain=1 limit 1) as ZVOYAGE_ZENDDATE "
                + " from zguide where zguide.zisselected=1 limit 1", null)) {
            if (c != null && c.moveToFirst()) {
                ImageRef ref = new ImageRef();
                ref.fileName = DatabaseAccess.getString(c, "ZDS_GUIDE_LIST");
                long end = c.getLong(c.getColumnIndex("ZVOYAGE_ZENDDATE"));
                ref.active = end <= 0 || end >= System.currentTimeMillis();
                return ref;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * End of the stay: the end date of the main voyage, 0 when unknown.
     */
    public static long getLayoverEndTime(DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select ifnull(zenddate,0) from zvoyage where zismain=1 limit 1", null)) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return 0L;
    }

    /**
     * Transports and accommodations of the main voyage that carry a virtual card (ZHASVC=1), by
     * start date.
     */
    public static ArrayList<VccItem> queryTransportSegments(SuggestionDao db) {
        final ArrayList<VccItem> items = new ArrayList<>();
        try (Cursor c = db.rawQuery("select * from ( "
                + " select ztransport_type as ZTYPE, ifnull(zdeparture_city,'') || ' - ' || ifnull(zarrival_city,'') as ZTITLE, "
                + " zstartdate as ZSTART, zenddate as ZEND, zidmtrip as ZKEY from zdestinations "
                + " where zvoyageid = " + MAIN_VOYAGE_ID + " and zhasvc = 1 "
                + " union all "
                + " select 'accommodation' as ZTYPE, zname as ZTITLE, zstartdate as ZSTART, zenddate as ZEND, zidmtrip as ZKEY from zaccommodation "
                + " where zvoyageid = " + MAIN_VOYAGE_ID + " and zhasvc = 1 "
                + " ) order by ZSTART asc", null)) {
            while (c != null && c.moveToNext()) {
                final String type = DatabaseAccess.getString(c, "ZTYPE");
                items.add(new VccItem(type, DatabaseAccess.getString(c, "ZTITLE"), c.getLong(c.getColumnIndex("ZSTART")),
                        c.getLong(c.getColumnIndex("ZEND")), DatabaseAccess.getIntColumn(c, "ZKEY"), type));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return items;
    }

    /**
     * Every guide sku named by a voyage row (column ZGUIDE_SKU).
     */
    public static Cursor queryGuideSkus(SuggestionDao db) {
        try {
            return db.rawQuery("select distinct zguidesku as ZGUIDE_SKU from zdestinations where ifnull(zguidesku,'') != ''", null);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * The guide skus of the main voyage once each (ZGUIDE_SKU), in trip order, with the id of
     * their first row (ZDS_ZIDM).
     */
    public static Cursor queryDistinctGuideSkus(SuggestionDao db) {
        try {
            return db.rawQuery("select zguidesku as ZGUIDE_SKU, (select d.zidmtrip from zdestinations d where d.zvoyageid = " + MAIN_VOYAGE_ID
                    + " and d.zguidesku = zdestinations.zguidesku order by d.zday asc, d.zstartdate asc, d.z_pk asc limit 1) as ZDS_ZIDM from zdestinations "
                    + " where zvoyageid = " + MAIN_VOYAGE_ID + " and ifnull(zguidesku,'') != '' "
                    + " group by zguidesku order by min(zday) asc, min(zstartdate) asc", null);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * The map packages of the main voyage's rows for this city guide.
     */
    public static ArrayList<String> getSkpkgList(int cityId, DatabaseAccess db) {
        final ArrayList<String> packages = new ArrayList<>();
        try (Cursor c = db.rawQuery("select distinct zskpkg from zdestinations where zguideid = ? and zvoyageid = " + MAIN_VOYAGE_ID
                + " and ifnull(zskpkg,'') != ''", new String[]{String.valueOf(cityId)})) {
            while (c != null && c.moveToNext()) {
                packages.add(c.getString(0));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return packages;
    }

    /**
     * Start date of the main voyage's next row starting after now; 0 when there is none.
     */
    public static long getNextDestinationStart(DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select min(zstartdate) from zdestinations where zvoyageid = " + MAIN_VOYAGE_ID
                + " and zstartdate > ?", new String[]{String.valueOf(System.currentTimeMillis())})) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return 0L;
    }

    /**
     * Departure time text (ZENDTIME) of the current or next cruise stop of the main voyage; null
     * when there is none.
     */
    public static String findNextDestinationStart(DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select zendtime from zdestinations where zvoyageid = " + MAIN_VOYAGE_ID
                + " and ifnull(zcruiseid,0) > 0 and ifnull(zenddate, zstartdate) >= ? order by zstartdate asc limit 1",
                new String[]{String.valueOf(System.currentTimeMillis())})) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Subquery giving the group of the voyage in the outer query (or else the user's group) as
     * "name---###---group id---###---picture url---###---review flag". Its one parameter is the
     * user id. SQLite resolves no outer column in the ORDER BY of a subquery, so the two groups are
     * looked up one after the other.
     */
    public static String buildGroupInfoQuery() {
        final String group = " select ifnull(ZGROUPINFO.ZNAME,'') || '---###---' || ZGROUPINFO.ZGROUPID || '---###---' "
                + " || ifnull(ZGROUPINFO.ZPICTUREURL,'') || '---###---' || ifnull(ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES,0) from ZGROUPINFO where ";
        return " select coalesce((" + group + " ZGROUPINFO.ZGROUPID = ZVOYAGE.ZGROUPID limit 1), (" + group
                + " ZGROUPINFO.ZUSER = ? limit 1)) ";
    }

    /**
     * Subquery giving the accommodation POI's name in the app language (needs zpoi in the outer
     * query).
     */
    public static String buildAccommodationNameQuery(Context context) {
        return " select ACCOMMODATIONTRANSLATION.ZNAME from ZTRANSLATION ACCOMMODATIONTRANSLATION "
                + " where ACCOMMODATIONTRANSLATION.ZMODELTYPE='poi' and ACCOMMODATIONTRANSLATION.ZMODELID = zpoi.zidmtrip "
                + " and ACCOMMODATIONTRANSLATION.zlanguage = " + SqlFragments.languageCodeExpr(AppSettings.getLanguageCode(context))
                + " limit 1 ";
    }

    /**
     * True when the POI with this id has a translated name.
     */
    public static boolean hasTranslation(int poiId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select 1 from ZTRANSLATION where ZMODELTYPE='poi' and ZMODELID = ? limit 1",
                new String[]{String.valueOf(poiId)})) {
            return c != null && c.moveToFirst();
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Stores one transport of a voyage (plane, train, car...) as a ZDESTINATIONS row, with its
     * airline check-in links per app language. previousDay is the day of the flight before a
     * layover. Returns the arrival time of the leg, or lastLeg when it has none.
     */
    public static long parseTransportLeg(int voyageId, int mainTripId, boolean usesMainTrip, int previousDay, long lastLeg,
                                         Date[] tripDays, ArrayList<String> languageCodes, JSONObject obj, JSONObject transportJson,
                                         ContentValues cv, SimpleDateFormat dateTimeFormat, SimpleDateFormat dateTimeUtcFormat,
                                         SimpleDateFormat dateTimeFormatLocal, SuggestionDao db, ProgressListener listener) throws Exception {
        long arrival = lastLeg;
        String transportType = transportJson.optString("transport_type");
        cv.put("ZTRANSPORT_TYPE", transportType);
        cv.put("ZDEPARTURE_CITY", transportJson.optString("departure_city"));
        cv.put("ZARRIVAL_CITY", transportJson.optString("arrival_city"));
        cv.put("ZDEPARTURE_HAS_TIME", Integer.valueOf(transportJson.optBoolean("departure_has_time") ? 1 : 0));
        cv.put("Z_IS_CHECKING_HIDDEN", Integer.valueOf(0));
        cv.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", Integer.valueOf(0));
        if (!TextUtils2.isBlank(transportJson.optString("airline_company"))) {
            cv.put("ZAIRLINE_COMPANY", transportJson.optString("airline_company"));
        }
        if (transportJson.has("to_layover_remaining_time")) {
            cv.put("ZTO_LAYOVER_REMAINING_TIME", Long.valueOf(transportJson.optLong("to_layover_remaining_time")));
        }
        JSONObject departureAirport = transportJson.optJSONObject("transport_departure_airport");
        if (departureAirport != null && !TextUtils2.isBlank(departureAirport.optString("iata"))) {
            cv.put("ZDEPARTURE_IATA", departureAirport.optString("iata"));
        }
        JSONObject arrivalAirport = transportJson.optJSONObject("transport_arrival_airport");
        if (arrivalAirport != null && !TextUtils2.isBlank(arrivalAirport.optString("iata"))) {
            cv.put("ZARRIVAL_IATA", arrivalAirport.optString("iata"));
        }
        // Local times use the departure airport's zone, GMT without one.
        String timeZoneRegionName = departureAirport != null ? departureAirport.optString("time_zone_region_name") : null;
        dateTimeFormatLocal.setTimeZone(TimeZone.getTimeZone(!TextUtils2.isBlank(timeZoneRegionName) ? timeZoneRegionName : "GMT"));
        String departureAscii = !TextUtils2.isBlank(transportJson.optString("estimated_departure"))
                ? transportJson.optString("estimated_departure") : transportJson.optString("departure");
        if (!TextUtils2.isBlank(departureAscii)) {
            cv.put("zstartdate_tzr", Long.valueOf(dateTimeFormatLocal.parse(departureAscii).getTime()));
            cv.put("zstartdate", Long.valueOf(dateTimeFormat.parse(departureAscii).getTime()));
            if (usesMainTrip) {
                int day = transportJson.optBoolean("to_layover") ? previousDay
                        : findDayOfDate(dateTimeUtcFormat.parse(departureAscii), tripDays);
                cv.put("ZDAY", Integer.valueOf(day));
                cv.put("ZDAYINTRIP", Integer.valueOf(1));
            }
        }
        String arrivalAscii = !TextUtils2.isBlank(transportJson.optString("estimated_arrival"))
                ? transportJson.optString("estimated_arrival") : transportJson.optString("arrival");
        if (!TextUtils2.isBlank(arrivalAscii)) {
            arrival = dateTimeFormat.parse(arrivalAscii).getTime();
            cv.put("zenddate", Long.valueOf(arrival));
            String arrivalZone = arrivalAirport != null ? arrivalAirport.optString("time_zone_region_name") : null;
            if (!TextUtils2.isBlank(arrivalZone)) {
                SimpleDateFormat arrivalFormat = (SimpleDateFormat) dateTimeFormatLocal.clone();
                arrivalFormat.setTimeZone(TimeZone.getTimeZone(arrivalZone));
                cv.put("zenddate_tzr", Long.valueOf(arrivalFormat.parse(arrivalAscii).getTime()));
            }
        }
        String geoPoint = buildGeoPoint(transportJson);
        if (!TextUtils2.isEmpty(geoPoint)) {
            cv.put("ZTRIPGEOPOINT", geoPoint);
        }
        int transportId = transportJson.optInt("id");
        transportJson.put("hk_and_creator_id", obj.optInt("creator_id"));
        cv.put("zidmtrip", Integer.valueOf(transportId));
        cv.put("zvoyageid", Integer.valueOf(voyageId));
        cv.put("zvisits", transportJson.toString());
        cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
        cv.put("ZSHOWINDESTINATION", Integer.valueOf(1));
        cv.put("ZISORIGIN", Integer.valueOf(1));
        long rowId = db.insertRecord("ZDESTINATIONS", cv);
        JSONObject checkInLinks = transportJson.optJSONObject("transport_airline_check_in_links");
        if (rowId > 0 && checkInLinks != null && languageCodes != null) {
            for (String languageCode : languageCodes) {
                if (checkInLinks.has(languageCode)) {
                    AirlineQueries.insertAirline(db, checkInLinks.optString(languageCode), (int) rowId, languageCode);
                }
            }
        }
        return arrival;
    }

    /**
     * "lat;lng" of the departure and/or the arrival, joined by ":" (as for cruises).
     */
    private static String buildGeoPoint(JSONObject json) {
        StringBuilder geoPoint = new StringBuilder();
        double startLat = json.optDouble("departure_latitude", -500.0);
        double startLng = json.optDouble("departure_longitude", -500.0);
        boolean hasStart = startLat != -500.0 && startLng != -500.0;
        if (hasStart) {
            geoPoint.append(startLat).append(";").append(startLng);
        }
        double endLat = json.optDouble("arrival_latitude", -500.0);
        double endLng = json.optDouble("arrival_longitude", -500.0);
        if (endLat != -500.0 && endLng != -500.0) {
            if (hasStart) {
                geoPoint.append(":");
            }
            geoPoint.append(endLat).append(";").append(endLng);
        }
        return geoPoint.toString();
    }

    /**
     * Stores one destination (a city stay) of a voyage as a ZDESTINATIONS row. Within a main trip
     * its day comes from tripDays (from overlapDays for organized trips when it falls in them).
     * Its header picture URL goes to ZPICTUREURI.
     */
    public static void parseDestinationJson(int voyageId, int mainTripId, int mainTripEntityId, Date[] tripDays, Date[] overlapDays,
                                            JSONObject obj, boolean hasSafetyScores, String travelType, boolean usesMainTrip,
                                            ContentValues cv, SimpleDateFormat isoUtcFormat, SimpleDateFormat dateOnlyFormat,
                                            SimpleDateFormat dateTimeFormat, SimpleDateFormat dateTimeUtcFormat,
                                            StoragePaths fileManager, SuggestionDao db, ProgressListener listener) throws Exception {
        JSONObject destJson = obj.optJSONObject("destinations");
        if (destJson == null) {
            return;
        }
        int destinationId = destJson.optInt("id");
        cv.put("zidmtrip", Integer.valueOf(destinationId));
        cv.put("zvoyageid", Integer.valueOf(voyageId));
        cv.put("ZNAME", destJson.optString("name"));
        cv.put("ZGUIDENAME", destJson.optString("guide_name"));
        String guideSku = destJson.optString("first_guide_sku");
        if (!TextUtils2.isBlank(guideSku)) {
            cv.put("zguidesku", guideSku);
        }
        String startAscii = destJson.optString("start_date");
        if (!TextUtils2.isBlank(startAscii)) {
            Date start = dateTimeFormat.parse(startAscii);
            cv.put("zstartdate", Long.valueOf(start.getTime()));
            if (usesMainTrip) {
                Date startUtc = dateTimeUtcFormat.parse(startAscii);
                int day = Voyage.isOrganizedTrip(travelType) && overlapDays != null && findDayOfDate(startUtc, overlapDays) > 0
                        ? findDayOfDate(startUtc, overlapDays) : findDayOfDate(startUtc, tripDays);
                cv.put("ZDAY", Integer.valueOf(day));
                cv.put("ZDAYDESTINATION", Integer.valueOf(day));
                cv.put("ZDAYINTRIP", Integer.valueOf(1));
            }
        }
        String endAscii = destJson.optString("end_date");
        if (!TextUtils2.isBlank(endAscii)) {
            cv.put("zenddate", Long.valueOf(dateTimeFormat.parse(endAscii).getTime()));
        }
        double latitude = destJson.optDouble("latitude", -500.0);
        double longitude = destJson.optDouble("longitude", -500.0);
        if (latitude != -500.0 && longitude != -500.0) {
            cv.put("ZLATITUDE", Double.valueOf(latitude));
            cv.put("ZLONGITUDE", Double.valueOf(longitude));
        }
        String headerUrl = destJson.optString("travel_header_url");
        if (!TextUtils2.isBlank(headerUrl)) {
            cv.put("ZPICTUREURI", headerUrl);
        }
        if (destJson.has("poi_id")) {
            cv.put("ZPOI_ID", Integer.valueOf(destJson.optInt("poi_id")));
        }
        if (destJson.has("user_poi_id")) {
            cv.put("ZUSER_POI", Integer.valueOf(destJson.optInt("user_poi_id")));
        }
        destJson.put("hk_and_creator_id", obj.optInt("creator_id"));
        cv.put("zvisits", destJson.toString());
        cv.put("ZHASSAFETYSCORES", Integer.valueOf(hasSafetyScores ? 1 : 0));
        cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
        cv.put("ZSHOWINDESTINATION", Integer.valueOf(1));
        cv.put("ZISORIGIN", Integer.valueOf(1));
        db.insertRecord("ZDESTINATIONS", cv);
    }

    /**
     * One row per day of the main trip (ZDAYDESTINATION = day, ZMAINTRIP set), so the itinerary
     * shows every day. For organized trips every day gets a row; else only days no other row of the
     * voyage covers.
     */
    public static void insertDaysForVoyage(SuggestionDao db, int voyageId, Date[] tripDays, boolean usesMainTrip, int mainTripId,
                                           String travelType) {
        if (!usesMainTrip || tripDays == null) {
            return;
        }
        final boolean everyDay = Voyage.isOrganizedTrip(travelType);
        final ContentValues cv = new ContentValues();
        for (int i = 0; i < tripDays.length; i++) {
            final int day = i + 1;
            if (!everyDay) {
                try (Cursor c = db.rawQuery("select 1 from zdestinations where zvoyageid = ? and (zday = ? or zdaydestination = ?) limit 1",
                        new String[]{String.valueOf(voyageId), String.valueOf(day), String.valueOf(day)})) {
                    if (c != null && c.moveToFirst()) {
                        continue;
                    }
                }
            }
            cv.clear();
            cv.put("zvoyageid", Integer.valueOf(voyageId));
            cv.put("ZMAINTRIP", Integer.valueOf(mainTripId));
            cv.put("zstartdate", Long.valueOf(tripDays[i].getTime()));
            cv.put("ZDAY", Integer.valueOf(day));
            cv.put("ZDAYDESTINATION", Integer.valueOf(day));
            cv.put("ZDAYINTRIP", Integer.valueOf(1));
            cv.put("ZSHOWINDESTINATION", Integer.valueOf(1));
            db.insertRecord("ZDESTINATIONS", cv);
        }
    }
}
