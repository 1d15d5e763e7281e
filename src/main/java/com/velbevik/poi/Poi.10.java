package com.velbevik.poi;
import android.content.Context;
import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocaleUtils;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

    public int id;
    public int pictureId;
    public int categoryId;
    public int votesCount;
    public int priceRange;
    public int mainColor;
    public String name;
    public float rating = 1.0f;
    public double distance;

    // formatted distance text
    public String country;

    public boolean isActivity;

    public String description;
    public double duration;
    public boolean usedInTrip;
    public String picture;
    public boolean enabled;
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int subjectId;
    public int mtripId;
    public int shareId;

    public int bookingId;

    public String label;

    public String type;

    public String comments;
    public String address;

    public String address2;

    public boolean favorite;

    public String localId2;
    public String symbol;
    public String phone;
    public String fax;
    public String postalCode;
    public String reservationCode;
    public String roomType;

    public String houseNumber;
    public String street;

    public String yelpFlag;

    public String categoryName;

    /**
     * A distance of -1 or less counts as unknown: the text stays empty, but the raw value is still
     * stored.
     */
    public final void updateDistance(Context context, double distance, boolean showImpe) {
        this.country = "";
        this.distance = distance;
        if (distance > -1) {
            this.country = GeoUtils.formatDistance(distance, showImpe, context);
        }
    }

    /**
     * Precedence: a booking takes the hotel description. Otherwise an activity takes its visit
     * comment. If the result is still blank, the text is chosen by id source: mtrip, then share,
     * then local. bookingId, type, mtripId, shareId and localId2 must already be set before this
     * runs.
     */
    private void loadDescription(Cursor csr) {
        if (this.bookingId > 0) {
            this.description = DatabaseAccess.getString(csr, "DESCRIPTION_HOTEL");
        } else {
            if ("activity".equalsIgnoreCase(this.type)) {
                this.description = DatabaseAccess.getString(csr, "visit_comment");
                this.isActivity = true;
            }

            if (TextUtils2.isBlank(description)) {
                if (this.mtripId > 0) {
                    this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POI_ZTEXTHTML");
                } else if (this.shareId > 0) {
                    this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                } else {
                    if (!TextUtils2.isBlank(this.localId2)) {
                        this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POILOCAL_ZTEXTHTML");
                    }
                }
            }
        }
    }

    /**
     * Favorites in the selected guide that are active, not hidden, not manually removed and not
     * yet visited in the main trip. They must also belong to a genius-favorite subject or a genius
     * category. Errors are logged, and the rows read so far are returned.
     */
    public static ArrayList<Poi> loadFavorites(DatabaseAccess db) {
        ArrayList<Poi> favPois = new ArrayList<>();
        Cursor c;

        String joins = ""
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "
                + " left join ztrip on ztrip.zismain=1 "
                + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                + " and case when ZPOI.zidmtrip>0 "
                + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                + " else case when ZPOI.zidshare>0 "
                + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", LocaleUtils.getLanguageCode(db.context));

        String clause = ""
                + "zguide.zisselected=1"
                + " AND ZPOI.ZISACTIVE=1"
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND ZPOI.zfavorite=1"
                + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                + " AND ( "
                + "( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 )"
                + " OR ( zguide.zisselected=1 AND "
                + "ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                + " ))"
                + "  AND ZVISIT.z_pk is null ";

        try (Cursor cursor = db.queryWithOrder("zguide", joins, PoiQueries.poiShortProjection, clause, new String[0], null)) {

            c = cursor;
            Poi poi;
            while (c != null && c.moveToNext()) {
                poi = readFavorite(c);

                favPois.add(poi);
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return favPois;
    }


    /**
     * Reads only the short projection. Name, picture, description and ids keep their defaults, and
     * rating is overwritten from the row.
     */
    private static Poi readFavorite(Cursor csr) {
        Poi poi = new Poi(DatabaseAccess.getIntColumn(csr, "_id"));
        poi.setLatitude(CursorReader.readDouble(csr, "ZA_ZLATITUDE"));
        poi.setLongitude(CursorReader.readDouble(csr, "ZA_ZLONGITUDE"));
        poi.duration = CursorReader.readDouble(csr, "ZA_ZDURATION");
        poi.rating = CursorReader.readFloat(csr, "ZA_ZRATING");
        poi.categoryName = DatabaseAccess.getString(csr, "ZCATEGORY_ZNAME");
        poi.usedInTrip = DatabaseAccess.getIntColumn(csr, "ZA_ZUSEDINTRIP") == 1;
        poi.favorite = DatabaseAccess.getIntColumn(csr, "ZA_ZFAVORITE") == 1;
        poi.votesCount = DatabaseAccess.getIntColumn(csr, "ZA_ZNUMBEROFVOTES");
        poi.categoryId = DatabaseAccess.getIntColumn(csr, "ZA_ZCATEGORY_ZIDMTRIP");
        return poi;
    }

    /**
     * Unlike loadFavorites, this applies no hidden filter and no visit exclusion, so favorites
     * already in the trip are included.
     */
    public static ArrayList<Poi> loadGeniusPicks(final DatabaseAccess db) {
        ArrayList<Poi> poiList = new ArrayList<>();
        Cursor cursor;

        String joins = ""
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip "
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", LocaleUtils.getLanguageCode(db.context))
                + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";


        String clause = ""
                + "zguide.zisselected=1 "
                + " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                + " AND ZPOI.ZISACTIVE=1 "
                + " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 "
                + " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                + " )) AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";

        try (Cursor c = db.queryWithOrder("zguide", joins, PoiQueries.poiShortProjection, clause, new String[0], null)) {
            cursor = c;
            while (cursor != null && cursor.moveToNext()) {
                poiList.add(readFavorite(cursor));

            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return poiList;
    }

    /**
     * Non-favorite, unvisited POIs in the given categories with a rating of at least 3, best rated
     * first. Errors are logged, and the rows read so far are returned.
     */
    public static ArrayList<Poi> loadByCategoriesAndVotes(ArrayList<Integer> categories, double startVotes, double endVotes, DatabaseAccess db) {
        new Placeholder();

        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( ";
            // Each id is followed by " OR ", and the last one is cut off below. For example, [3,
            // 7] gives " ZCATEGORY.zidmtrip = 3 OR  ZCATEGORY.zidmtrip = 7", and the ")" added
            // later closes the group.
            for (int categoryMtripId : categories) {
                innerClause += " ZCATEGORY.zidmtrip = " + categoryMtripId + " OR ";
            }
            String clause;
            if (categories.size() > 0) {
                clause = innerClause.substring(0, innerClause.lastIndexOf(" OR "));
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", LocaleUtils.getLanguageCode(db.context));
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            // The nested CASE matches a visit on whichever id the POI carries: the mtrip id if
            // positive, else the share id if positive, else the local id. Paired with "ZVISIT.z_pk
            // is null" below, this keeps only POIs that have no visit in the main trip.
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            // Both vote bounds are inclusive. For example, 10 and 50 keep POIs with 10 to 50
            // votes. The explicit IS NULL tests are needed because "<> 1" and "= 0" evaluate to
            // NULL on a NULL column, which would drop the row.
            clause += ") AND ZVISIT.z_pk is null"
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                    + " AND ZA_ZRATING >= 3"
                    + " AND ZA_ZNUMBEROFVOTES>= " + startVotes
                    + " AND ZA_ZNUMBEROFVOTES <= " + endVotes;

            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZRATING DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {

            CommonUtils.closeCursor(curs);

        }
        return list;
    }


    /**
     * Same filters as loadByCategoriesAndVotes, but with the vote window or popularity bound
     * below, ordered by popularity rank.
     */
    public static ArrayList<Poi> loadByCategoriesAndPopularity(ArrayList<Integer> categories,
                                                               double startVotes, double endVotes,
                                                               double populatiry, DatabaseAccess db) {
        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = ""
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( ";

            for (int categoryMtripId : categories) {
                innerClause += " ZCATEGORY.zidmtrip = " + categoryMtripId + " OR ";
            }
            String clause;

            if (categories.size() > 0) {
                clause = innerClause.substring(0, innerClause.lastIndexOf(" OR "));
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", LocaleUtils.getLanguageCode(db.context));


            // Votes must lie strictly between the two bounds, or be strictly above the popularity
            // bound. For example, 10, 50 and 200 keep 11 to 49 votes or more than 200 votes. The
            // doubles are written into the SQL as "10.0" and the like.
            clause += ") AND ZVISIT.z_pk is null"
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                    + " AND ZA_ZRATING >= 3"
                    + " AND ((ZA_ZNUMBEROFVOTES> " + startVotes + " AND ZA_ZNUMBEROFVOTES < " + endVotes + ")"
                    + " OR ZA_ZNUMBEROFVOTES > " + populatiry + ")";


            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZPOPULARITYRANK DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(curs);

        }
        return list;
    }

    /**
     * Same filters without any vote bound, ordered by popularity rank.
     */
    public static ArrayList<Poi> loadByCategories(ArrayList<Integer> categories, DatabaseAccess db) {
        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = ""
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ";

            String categoriesClause = "";
            for (int categoryMtripId : categories) {
                categoriesClause += "ZCATEGORY.zidmtrip =" + categoryMtripId + " OR ";
            }
            String clause;

            // With no categories the clause keeps its trailing " AND " and no category filter
            // applies. Otherwise the OR group is wrapped in parentheses and followed by " AND ",
            // so the visit condition below can be appended either way.
            if (categories.size() > 0) {
                clause = innerClause + " ( " + categoriesClause.substring(0, categoriesClause.lastIndexOf(" OR ")) + " ) AND ";
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", LocaleUtils.getLanguageCode(db.context));
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            clause += " ZVISIT.z_pk is null "
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null) "
                    + " AND ZA_ZRATING >= 3";


            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZPOPULARITYRANK DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(curs);

        }
        return list;
    }

    /**
     * Reads the full projection, including color, symbol and ids, and then the description.
     */
    public static Poi fromCursor(Cursor c) {
        Poi poi = new Poi(DatabaseAccess.getIntColumn(c, "_id"));
        poi.setLatitude(CursorReader.readDouble(c, "ZA_ZLATITUDE"));
        poi.setLongitude(CursorReader.readDouble(c, "ZA_ZLONGITUDE"));
        poi.duration = CursorReader.readDouble(c, "ZA_ZDURATION");
        poi.rating = CursorReader.readFloat(c, "ZA_ZRATING");

        poi.name = DatabaseAccess.getString(c, "ZA_ZNAME");
        poi.picture = DatabaseAccess.getString(c, "ZA_ZPICTURE");
        poi.categoryId = DatabaseAccess.getIntColumn(c, "ZA_ZCATEGORY_ZIDMTRIP");
        poi.subjectId = DatabaseAccess.getIntColumn(c, "ZSUBJECT_ZIDMTRIP");

        poi.mainColor = CommonUtils.parseColorOr(DatabaseAccess.getString(c, "ZA_MAINCOLOR"), 0);
        poi.symbol = DatabaseAccess.getString(c, "ZSYMBOL");
        poi.categoryName = DatabaseAccess.getString(c, "ZCATEGORY_ZNAME");
        poi.usedInTrip = DatabaseAccess.getIntColumn(c, "ZA_ZUSEDINTRIP") == 1;
        poi.votesCount = DatabaseAccess.getIntColumn(c, "ZA_ZNUMBEROFVOTES");
        poi.priceRange = DatabaseAccess.getIntColumn(c, "ZA_ZPRICERANGE");
        poi.yelpFlag = DatabaseAccess.getString(c, "ZA_HAS_YELP");
        // These ids must be assigned before loadDescription, because it picks the description
        // column from them.
        poi.mtripId = DatabaseAccess.getIntColumn(c, "ZA_ZIDMTRIP");
        poi.shareId = DatabaseAccess.getIntColumn(c, "ZA_ZIDSHARE");
        poi.localId2 = DatabaseAccess.getString(c, "ZA_ZIDLOCAL");
        poi.loadDescription(c);


        return poi;
    }


    /**
     * Returns null for a negative id, when no row matches, or when the query throws. An id of 0 is
     * still queried.
     */
    public static Poi loadVisit(int poiId, boolean firstVisitOfDay, DatabaseAccess db) {

        if (poiId < 0) {
            return null;
        }
        try {
            String query = "SELECT " +
                    "ZVISIT.zreservation_code as ZVISIT_ZRESERVATION_CODE," +
                    "ZVISIT.ztype_of_room as ZVISIT_ZTYPE_OF_ROOM," +
                    "ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS, " +
                    "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , " +
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE , " +
                    "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE , " +
                    "ZPOI.ZPHONE AS ZA_ZPHONE , " +
                    "ZPOI.ZSTREET AS ZA_ZSTREET , " +
                    PoiQueries.poiNameColumn() + " , " +
                    "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP , " +
                    "ZPOI.ZIDSHARE AS ZA_ZIDSHARE" +
                    " FROM ZPOI" +
                    " left join ztrip on ztrip.zismain=1 " +
                    " left join zguide on zguide.zisselected=1 " +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip " +
                    " and case when ZPOI.zidmtrip>0 " +
                    " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    " else case when ZPOI.zidshare>0 " +
                    " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.poiTranslationJoin("Zpoi.zidmtrip", LocaleUtils.getLanguageCode(db.context)) +
                    " WHERE ZPOI.z_pk=" + poiId +
                    (firstVisitOfDay ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
                            : " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                // The resource form closes the cursor even on the early return inside.
                try (cursor) {
                    if (cursor.moveToNext()) {
                        Poi poi = new Poi(poiId);


                        poi.reservationCode = CursorReader.readString(cursor, "ZVISIT_ZRESERVATION_CODE");
                        poi.roomType = CursorReader.readString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                        poi.comments = CursorReader.readString(cursor, "ZVISIT_ZCOMMENTS");
                        poi.houseNumber = CursorReader.readString(cursor, "ZA_ZHOUSE_NUMBER");
                        // emptyIfNull means street, name and phone are never null here, unlike the
                        // fields read through CursorReader.
                        poi.street = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZSTREET")));
                        poi.name = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
                        poi.phone = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZPHONE")));

                        // The house number is prefixed only when both parts are non-blank. For
                        // example, "12" and "Main St" give "12 Main St". Otherwise the address is
                        // the street alone, which may be empty.
                        if (TextUtils2.isBlank(poi.houseNumber) || TextUtils2.isBlank(poi.street)) {
                            poi.address = poi.street;
                        } else {
                            poi.address = poi.houseNumber + " " + poi.street;
                        }

                        double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                        double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                        poi.setLatitude(lat);
                        poi.setLongitude(lon);
                        poi.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");
                        poi.shareId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE");

                        return poi;
                    }
                }
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return null;
    }

    /**
     * Immutable pairing of a date with a flag.
     */
    public static final class DateFlag {

        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }

    }


}
