package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import java.util.Date;
import java.util.HashMap;

/**
 * Represents a point of interest
 */
public class Poi extends org.mapsforge.a.a.a_2 {

    /**
     * Internal row id
     */
    public int id;

    /**
     * Id of the point of interest as defined in mtrip database
     */
    public int mtripId;

    /**
     * Shared id of the point of interest
     */
    public int shareId;

    /**
     * True if the poi is private
     */
    public boolean isPrivate;

    /**
     * Id of the point of interest as defined locally
     */
    public String localId2;

    public String name;

    /**
     * Defaults to 1 until loaded from the row.
     */
    public float rating = 1.0F;

    public String picture;

    public String address;

    public String street;

    public String houseNumber;

    public String municipality;

    public String email;

    public String zip;

    public String fax;

    public String homepage;

    public String phone;

    public int cityAreaId;

    public int cityId2;

    public int roomCount;

    public int categoryId;

    public String categoryName;

    public int cityId;

    public int subjectId;

    public int mainColor;

    public String symbol;

    public int bookingId;

    public boolean enabled;

    public boolean usedInTrip;

    public int cityId3;

    public int votesCount;

    public String description2;

    /**
     * Defaults to true. When loaded, it is true only if the subject config stores exactly 1.
     */
    public boolean showRating = true;

    public int priceRange;

    public String yelpFlag;

    public String label;

    public boolean favorite;


    /**
     * Boolean flags keyed by date. The map is final, but its contents are not.
     */
    public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();

    /**
     * Pairs a date with a boolean flag.
     */
    public static final class DateFlag {

        final Date date;

        /**
         * The flag value kept for the date.
         */
        final boolean flag;

        /**
         * The argument order is flag first, then date.
         */
        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * Loads the poi object for the specified poi id
     */
    public static Poi loadById(int pk, DatabaseAccess db) {
        // A negative pk returns null without querying. Zero is still queried.
        if (pk < 0)
            return null;
        // The language code drives the translation joins. The locale is inlined as a literal into
        // the description fallback subqueries.
        String languageCode = AppSettings.getLanguageCode(db.context);
        Poi poi;
        String locale = MapManager.localeFor(db.context);

        try {
            String table = "ZPOI";
            // A visit matches this poi by its mtrip id when that is positive, otherwise by its
            // share id when positive, otherwise by its local id. Only visits of the trip flagged
            // main are joined.
            String join = " left join zguide on zguide.zisselected=1 " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode)
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                    + " left join ztrip on ztrip.zismain=1 "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                    + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.hotelDescriptionJoin(languageCode) + SqlFragments.poiDescriptionJoins(languageCode);

            // ZA_ZUSEDINTRIP is derived from whether a visit of the main trip matched, not read
            // from a stored column. Each description column prefers the joined translation and
            // falls back to a subquery on the locale.
            String[] columns = new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
                    " case WHEN " + "ZVISIT.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
                    PoiQueries.poiNameColumn(), DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
                    "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", "ZPOI.ZSTREET as ZA_ZSTREET", "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER", PoiQueries.categoryNameColumn(),
                    "CITYAREA.ZNAME as ZCITYAREA_ZNAME", "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE", "ZPOI.ZPHONE as ZA_ZPHONE",
                    "ZPOI.ZADDRESS as ZA_ZADDRESS", "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE", "ZPOI.ZFAX as ZA_ZFAX", "ZPOI.ZZIP as ZA_ZZIP",
                    "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY", "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZEMAIL as ZA_ZEMAIL", "ZVISIT.Z_PK as ZVISIT_Z_PK",
                    "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER", "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE", "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
                    "ZVISIT.ZPOI as ZVISIT_ZPOI", "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                    "ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS", "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID", "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
                    "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR", "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING", "ZPOI.ZCITY as ZA_ZCITY",
                    "(select ZSOURCE.zurl from zsource  left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF = ZSOURCECONFITEM.ZSOURCECONF  where " + " ZSOURCECONFITEM.zvisible=1 "
                            + " AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 )"
                            + " as ZA_HAS_YELP", " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY " + " FROM zhoteldescription " + " WHERE " + "zhoteldescription.zlanguage= '"
                            + locale + "' AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) " + " ) AS DESCRIPTION_HOTEL ", "ZVISIT.zcomments as visit_comment ",
                    " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + " ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + "ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + " ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ", SqlFragments.poiAddressExpr(languageCode),
                    TourQueries.getEmptyCategoryColumn()

            };

            // The pk is an int, so the concatenated filter holds only digits. LIMIT 1 rides on the
            // where clause, so at most one row comes back.
            Cursor cursor = db.queryWithOrder(table, join, columns, "ZPOI.z_pk=" + pk + " LIMIT 1 ", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    // Values are read by alias, so an alias change in the columns array must be
                    // mirrored here.
                    poi = new Poi(DatabaseAccess.getIntColumn(cursor, "_id"));
                    poi.priceRange = DatabaseAccess.getIntColumn(cursor, "ZA_ZPRICERANGE");
                    poi.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");
                    poi.shareId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE");
                    double lat = CursorReader.readDouble(cursor, "ZA_ZLATITUDE");
                    double lon = CursorReader.readDouble(cursor, "ZA_ZLONGITUDE");
                    poi.setLatitude(lat);
                    poi.setLongitude(lon);
                    poi.zip = DatabaseAccess.getString(cursor, "ZA_ZZIP");
                    poi.street = DatabaseAccess.getString(cursor, "ZA_ZSTREET");
                    poi.houseNumber = DatabaseAccess.getString(cursor, "ZA_ZHOUSE_NUMBER");
                    poi.phone = DatabaseAccess.getString(cursor, "ZA_ZPHONE");
                    poi.rating = CursorReader.readFloat(cursor, "ZA_ZRATING");
                    poi.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");
                    poi.picture = DatabaseAccess.getString(cursor, "ZA_ZPICTURE");
                    // These flags are true only when the stored value is exactly 1.
                    poi.isPrivate = DatabaseAccess.getIntColumn(cursor, "ZA_ZISPRIVATE") == 1;
                    poi.favorite = DatabaseAccess.getIntColumn(cursor, "ZA_ZFAVORITE") == 1;
                    poi.fax = DatabaseAccess.getString(cursor, "ZA_ZFAX");
                    poi.categoryId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                    poi.subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                    // An unparsable or missing color becomes 0.
                    poi.mainColor = CommonUtils.parseColorOr(DatabaseAccess.getString(cursor, "ZA_MAINCOLOR"), 0);
                    poi.symbol = DatabaseAccess.getString(cursor, "ZSYMBOL");
                    poi.showRating = DatabaseAccess.getIntColumn(cursor, "ZSHOW_RATING") == 1;
                    poi.zip = DatabaseAccess.getString(cursor, "ZA_ZZIP");
                    poi.municipality = DatabaseAccess.getString(cursor, "ZA_ZMUNICIPALITY");
                    String translation = DatabaseAccess.getString(cursor, "ZCATEGORYTRANSLATION_zname");
                    // A blank translation falls back to the untranslated category name.
                    if (!TextUtils2.isBlank(translation)) {
                        poi.categoryName = translation;
                    } else {
                        poi.categoryName = DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME");
                    }
                    poi.cityId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCITY");
                    poi.cityAreaId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCITYAREA");
                    poi.email = DatabaseAccess.getString(cursor, "ZA_ZEMAIL");
                    // The address comes from the ZA_ZADDRESS_PATERN expression, not the plain
                    // ZA_ZADDRESS column. It is never null here.
                    poi.address = TextUtils2.emptyIfNull(DatabaseAccess.getString(cursor, "ZA_ZADDRESS_PATERN"));
                    poi.localId2 = DatabaseAccess.getString(cursor, "ZA_ZIDLOCAL");
                    poi.usedInTrip = (DatabaseAccess.getIntColumn(cursor, "ZA_ZUSEDINTRIP") == 1);
                    poi.homepage = DatabaseAccess.getString(cursor, "ZA_ZHOMEPAGE");
                    poi.votesCount = DatabaseAccess.getIntColumn(cursor, "ZA_ZNUMBEROFVOTES");
                    poi.roomCount = DatabaseAccess.getIntColumn(cursor, "ZA_ZNUMBEROFROOMS");
                    poi.bookingId = DatabaseAccess.getIntColumn(cursor, "ZA_ZBOOKINGID");
                    // The label holds the first visible yelp source URL for this poi, or null when
                    // there is none.
                    poi.label = DatabaseAccess.getString(cursor, "ZA_HAS_YELP");
                    poi.loadDescription(cursor);
                    return poi;
                }
            } finally {
                // The cursor is closed even when the poi is returned from inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and the method returns null, the same as when no row exists.
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Loads the poi object for the specified poi id - with basic data only
     */
    public static Poi loadPoiBasic(int pk, DatabaseAccess db) {
        Poi poi;

        if (pk < 0)
            return null;

        try {
            String table = "ZPOI";
            String join = " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context))
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";

            String[] columns = new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP",
                    PoiQueries.poiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP", "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL"};

            // Only the guide, translation, subject and category joins are needed for these
            // columns.
            Cursor cursor = db.queryWithOrder(table, join, columns, " ZPOI.z_pk=" + pk + " LIMIT 1", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    // This method reads by position. Index 4 is the name column and index 6 is
                    // never read, so reordering the columns array shifts every getX call here.
                    poi = new Poi(cursor.getInt(0));
                    poi.setLatitude(cursor.getDouble(1));
                    poi.setLongitude(cursor.getDouble(2));
                    poi.name = cursor.getString(4);
                    poi.rating = cursor.getFloat(5);
                    // The subject id is read by alias, unlike the positional reads around it.
                    poi.subjectId = (DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP"));
                    // An unparsable or missing color becomes 0.
                    poi.mainColor = CommonUtils.parseColorOr(cursor.getString(9), 0);
                    poi.symbol = cursor.getString(10);
                    return poi;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }

        return null;
    }

    /**
     * Loads the poi object for the specified poi id - with its pk and location only
     */
    public static Poi loadPoiLocation(int pk, DatabaseAccess db) {
        if (pk < 0)
            return null;
        try {
            String[] columns = new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude"};
            Poi poi;

            // The join is null here because only ZPOI columns are read.
            Cursor cursor = db.queryWithOrder("ZPOI", null, columns, " ZPOI.z_pk=" + pk + " LIMIT 1", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    poi = new Poi(cursor.getInt(0));
                    poi.setLatitude(cursor.getDouble(1));
                    poi.setLongitude(cursor.getDouble(2));
                    return poi;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static boolean updateUsedInTrip(int pkPoi, boolean isDeletingManually, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            // The match is decided from the visit's side: its mtrip id if positive, else its share
            // id, else its local id, each compared with the value looked up from this poi. Visits
            // of every trip count, not only the main one.
            String condition = " case WHEN ZVISIT.ZPOI>0 " + " then (select zidmtrip from zpoi where z_pk= " + pkPoi + ") = ZVISIT.ZPOI " + " ELSE "
                    + " case WHEN ZVISIT.zpoiidshare>0 "
                    + " then (select zidshare from zpoi where z_pk= "
                    + pkPoi
                    + ") = ZVISIT.zpoiidshare "
                    + " ELSE (select zidlocal from zpoi where z_pk= " + pkPoi + ") = ZVISIT.zpoiidlocal " + " END " + " END ";

            // An aggregate without GROUP BY always yields one row holding 0 or 1. An empty cursor
            // therefore means the query itself failed.
            String existingSelection = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT WHERE " + condition + " LIMIT 1 ";
            cursor = db.rawQuery(existingSelection, (String[]) null);
            // A null or empty cursor leaves the row untouched and returns false.
            if (cursor != null && cursor.moveToFirst()) {
                contentValues.put("ZUSEDINTRIP", cursor.getInt(0));
            } else {
                return false;
            }
            // The manual-delete flag is set only when asked. It is never cleared here.
            if (isDeletingManually) {
                contentValues.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            // Returns true only when at least one poi row was written.
            int updatedRows = db.update2("ZPOI", "z_pk=" + pkPoi, contentValues);
            return (updatedRows > 0);

        } catch (Throwable e) {
            // Failures are logged and reported as false. The cursor is closed in every case.
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Update the poi to be checked if is used in the trip or not
     *
     * @param mtripId the mtrip id of the poi
     * @param db      the database instance
     */
    public static boolean updateUsedInTripByMtripId(int mtripId, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            // The mtrip branch compares the id directly. The other branches look the poi up by
            // mtrip id. If no poi has that id, the subquery is NULL, so those branches never
            // match.
            String condition = " case WHEN ZVISIT.ZPOI>0 " + " then   " + mtripId + "  = ZVISIT.ZPOI " + " ELSE "
                    + " case WHEN ZVISIT.zpoiidshare>0 "
                    + " then (select zidshare from zpoi where zidmtrip= "
                    + mtripId
                    + ") = ZVISIT.zpoiidshare "
                    + " ELSE (select zidlocal from zpoi where zidmtrip= " + mtripId + ") = ZVISIT.zpoiidlocal " + " END " + " END ";

            String existingSelection = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT  WHERE " + condition + " LIMIT 1 ";
            cursor = db.rawQuery(existingSelection, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                contentValues.put("ZUSEDINTRIP", cursor.getInt(0));
            } else {
                return false;
            }
            // Every poi row with this mtrip id gets the same flag.
            int updatedRows = db.update2("ZPOI", "zidmtrip=" + mtripId, contentValues);
            return (updatedRows > 0);

        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    public static boolean applyVisit(int pkVisit, int appliedToStepId, boolean commitChange, final DatabaseAccess dbManager) {
        try {
            Trip trip = Trip.getCurrent(dbManager);
            // The current trip's pk is passed on as the visit period.
            int currentVisitPeriod = trip.pk;

            int accommodationPeriodId = PeriodTypeQueries.getAccommodationPeriodId(dbManager);

            // The step is computed before the visit is appended.
            computeStep(appliedToStepId, accommodationPeriodId, currentVisitPeriod, dbManager);

            return TripVisitDao.appendVisit(pkVisit, appliedToStepId, accommodationPeriodId, currentVisitPeriod, commitChange, dbManager);

        } catch (Throwable e) {
            // Any failure is logged and reported as false.
            ExceptionReporter.logException(e, false);
        } finally {
            // The trip cache is cleared on every path, success or failure.
            Trip.clearCache();
        }
        return false;
    }

}
