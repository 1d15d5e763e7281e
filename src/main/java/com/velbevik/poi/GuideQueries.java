/*
 * Static SQLite helpers read and change the guide table (zguide) and the tables tied to it,
 * through a DatabaseAccess handle. Most reads target the one guide row flagged zisselected=1.
 * setSelectedGuide moves that flag, the main city and the main trip inside one transaction, so
 * these reads see the new guide afterwards. Read methods log any failure through
 * ExceptionReporter, always close their cursor, and return a fallback value (empty string, empty
 * list, false, -1, the current time or null) instead of throwing. Deletion removes a guide's rows
 * table by table and then sweeps orphans. Advertising pictures rotate through three queries that
 * share one stored index under the setting key "KEY_PUB_ITEM".
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.entity.language.LanguageColumns;
import com.velbevik.model.Picture;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.guide.GuideChoiceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Has only static methods and no fields of its own. The state the methods share lives in the
 * database (the zisselected and zismain flags) and in the "KEY_PUB_ITEM" app setting.
 */
public class GuideQueries extends CursorReader {

    /**
     * Gathers every distinct SKU in zguide, in the order the database returns them. If the query
     * fails partway, the failure is logged and the rows read so far are returned.
     */
    public static ArrayList<String> getAllSkus(DatabaseAccess db) {

        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select distinct zguide.zsku from zguide ", null);
            // A null cursor ends the loop at once, so the result is then an empty list rather than
            // an exception.
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return list;
    }

    /**
     * With localize false, reads the raw zname of the selected guide and turns a null name into
     * "". With localize true, hands off to getLocalizedSelectedName. Returns "" when no guide is
     * selected or the query fails.
     */
    public static String getSelectedGuideName(boolean localize, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            if (!localize) {
                cursor = db.rawQuery(" SELECT zname FROM zguide where zisselected=1 ", null);
                if (null != cursor && cursor.moveToFirst()) {
                    return TextUtils2.emptyIfNull(cursor.getString(0));
                }

            } else {
                // The finally block still runs on this path, but cursor is null here, so the
                // helper this branch calls closes its own cursor.
                return getLocalizedSelectedName(db);
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Builds a query that left-joins a ZTRANSLATION row of model type 'guide' for the app's
     * current language code to the selected guide. The result column comes from
     * PoiQueries.coalesceTwo over the translated name and zguide.zname. Because the join is a LEFT
     * JOIN, the guide row is still returned when no translation exists.
     */
    private static String getLocalizedSelectedName(DatabaseAccess db) {
        Cursor cursor = null;
        try {

            String guideColumn = "zguide.zname";
            // The language code from AppSettings is placed into the SQL text as a quoted literal
            // rather than bound as an argument.
            String query = " SELECT " +
                    PoiQueries.coalesceTwo("GUIDETRANSLATION.zname", guideColumn) +
                    " FROM zguide  LEFT JOIN " +
                    "ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND " +
                    "GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP  AND " +
                    "GUIDETRANSLATION.zlanguage  = '" + AppSettings.getLanguageCode(db.context) + "' " +
                    "WHERE zguide.zisselected=1 ";

            cursor = db.rawQuery(query, null);
            // Only the first row is read, so if several guides were flagged as selected, the
            // others are ignored.
            if (null != cursor && cursor.moveToFirst()) {
                return TextUtils2.emptyIfNull(cursor.getString(0));
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return "";
    }

    /**
     * Returns the selected guide's SKU exactly as read, without the null-to-empty step that
     * getSelectedGuideName applies. The try-with-resources closes the cursor. "" is returned when
     * no guide is selected or on error.
     */
    public static String getSelectedSku(DatabaseAccess db) {
        try (Cursor cursor = db.rawQuery(" SELECT ZSKU FROM zguide WHERE zguide.zisselected=1 ", null)) {

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return "";
    }

    /**
     * Lists the language codes of the selected guide's language configuration, ordered by
     * zlanguage.zposition. Both joins are LEFT JOINs, so a selected guide with no configuration
     * items still yields one row, and its null code is added to the list. With no selected guide
     * the list is empty.
     */
    public static ArrayList<String> getSelectedLanguageCodes(DatabaseAccess db) {
        ArrayList<String> mList = new ArrayList<String>();
        Cursor cursor = null;
        try {

            String select = " select " +
                    "zlanguage.zcode " +
                    " from zguide " +
                    "left join ZLANGUAGECONFITEM " +
                    "on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
                    "  left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  " +
                    "where zguide.zisselected=1 order by zlanguage.zposition  ";


            cursor = db.rawQuery(select, null);
            while (cursor != null && cursor.moveToNext()) {
                mList.add(cursor.getString(0));
            }


        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return mList;
    }

    /**
     * Collects the distinct language codes over every guide whose zguidetype is 'app', not only
     * the selected one. The ifnull(...)!='' test drops null and empty codes that the LEFT JOINs
     * would otherwise produce.
     */
    public static ArrayList<String> getAppLanguageCodes(DatabaseAccess db) {
        ArrayList<String> mList = new ArrayList<String>();


        Cursor cursor = null;
        try {

            String select = " select distinct " +
                    "zlanguage.zcode " +
                    " from zguide " +
                    "left join ZLANGUAGECONFITEM " +
                    "on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
                    "  left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  " +
                    "where  zguide.zguidetype='app'  and ifnull(zlanguage.zcode,'')!='' " +
                    "order by zlanguage.zposition  ";


            cursor = db.rawQuery(select, null);
            while (cursor != null && cursor.moveToNext()) {
                mList.add(cursor.getString(0));
            }


        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }


        return mList;
    }

    /**
     * Same effect as setSelectedGuide. It exists only as a second entry point.
     */
    public static void selectGuide(String sku, DatabaseAccess db) {
        setSelectedGuide(sku, db);
    }


    /**
     * Switches the active guide to the given SKU. It marks the guide row, promotes a main city,
     * moves the main-trip flag and ensures a bounding box, all in one transaction.
     * setTransactionSuccessful is reached only if every step returns normally. Otherwise
     * endTransaction in the finally block ends the transaction without that call, and the
     * exception propagates to the caller.
     */
    public static void setSelectedGuide(String sku, DatabaseAccess db) {
        // The Trip cache is cleared before the transaction begins. It is therefore cleared even if
        // a later step throws.
        Trip.clearCache();
        db.beginTransaction();
        try {
        // markSelectedGuide must run first, because when sku is blank, updateMainCity falls back
        // to the zisselected=1 row.
        markSelectedGuide(sku, db);
        updateMainCity(sku, db);
        // Clears every main trip before one is set again. If the subquery below finds no eligible
        // trip, the guide is left with no main trip.
        db.execSql(" update ztrip set zismain=0 WHERE zismain=1 ");
        ContentValues contentValues = new ContentValues();

        // Chooses the trip with the highest z_pk among the trips of this guide that are not
        // templates; a null or empty zistemplate also counts as not a template. Example: the
        // guide's trips have z_pk 5, 7 and 9, and 9 is a template; the result is 7.
        String where = " WHERE  z_pk= " +
                " (select z_pk from ztrip " +
                " WHERE (zistemplate!=1 or ifnull(zistemplate,'')='') " +
                " and  zguide= " +
                " (select zidmtrip from zguide where  zsku =? limit 1 )  " +
                "order by z_pk desc " +
                "limit 1)";
        String query = "update ztrip set zismain=1 " + where;
        db.execSqlWithArgs(query, new String[]{sku});
        // getDefaultBox is called only when findSelectedBox returns null, and its return value is
        // not used here.
        if (BoundingBox.findSelectedBox(db) == null) {
            BoundingBox.getDefaultBox(db);
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears zisselected on every guide, then sets it on the rows whose zsku equals sku. A blank
     * sku or "ghost_city" (any case) leaves no guide selected. The readers in this class then
     * return their empty or default values.
     */
    public static void markSelectedGuide(String sku, DatabaseAccess db) {
        db.execSql(" update zguide set zisselected=0 WHERE zisselected=1 ");
        if (!isEmptyOrGhostCity(sku))
            db.execSqlWithArgs(" update zguide set zisselected=1 WHERE zsku= ? ", new String[]{sku});
    }


    /**
     * Sets zismain=1 on the candidate city with the lowest zposition, but only when none of the
     * guide's candidate cities is already main. An existing main city is never cleared here.
     * Candidates depend on the guide's flags. If ZHASCITYAREAFILTER=1, they are the 'city_area'
     * regions whose parent is the guide's 'city' row. Otherwise, if ZHASCITYFILTER=1, they are the
     * 'city' regions of the guide. When neither flag is 1, the CASE yields NULL, the region-type
     * join matches nothing, and no city is updated.
     */
    public static void updateMainCity(String moi, DatabaseAccess db) {
        // moi selects the guide: blank means the currently selected guide, otherwise the row with
        // zsku = moi.
        String where = TextUtils2.isBlank(moi) ? " zguide.zisselected=1 " : " zguide.zsku = ? ";
        // The guide filter is placed into the query twice, once in the "already has a main city"
        // check and once in the target-city subquery. Each copy has one placeholder, so moi is
        // bound twice. Example: moi "x" gives args {"x","x"}.
        String[] args = TextUtils2.isBlank(moi) ? null : new String[]{moi, moi};
        String query = String.format(
                " UPDATE zcity  SET zismain = 1 " +
                        " WHERE  ifnull((select zismain from zcity where zismain=1 and zidmtrip in " +
                        "(SELECT zcity.zidmtrip  " +
                        "FROM zguide  LEFT JOIN " +
                        " zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END) " +
                        " LEFT JOIN " +
                        " zcity ON zcity.zregiontype = zregiontype.zidmtrip  " +
                        "   AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN " +
                        "    (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion " +
                        "    ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide " +
                        " else " +
                        " zguide.zidmtrip = zcity.zguide " +
                        " END END)  " +
                        " WHERE %s ) ),'0') !=1 " +
                        " and zidmtrip = ( " +
                        " SELECT zcity.zidmtrip  " +
                        "FROM zguide  LEFT JOIN " +
                        " zregiontype  ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END) " +
                        " LEFT JOIN " +
                        " zcity ON zcity.zregiontype = zregiontype.zidmtrip   " +
                        "  AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN " +
                        "   (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion " +
                        "   ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide " +
                        " else " +
                        " zguide.zidmtrip = zcity.zguide " +
                        " END END)  " +
                        " WHERE %s AND " +
                        " zcity.zposition = ( " +
                        " SELECT min(zcity.zposition)  " +
                        " FROM zcity " +
                        " WHERE zcity.zregiontype = zregiontype.zidmtrip   " +
                        " AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN  " +
                        " (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion " +
                        " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide " +
                        "  else " +
                        "  zguide.zidmtrip = zcity.zguide " +
                        "   END END)  ) " +
                        " ) ", where, where);
        // When moi is blank, args is null, matching the placeholder-free zisselected=1 filter in
        // both copies.
        db.execSqlWithArgs(query, args);
    }


    /**
     * True for null, blank or "ghost_city" in any letter case. Writers in this class use it to
     * skip work for such SKUs.
     */
    public static boolean isEmptyOrGhostCity(String sku) {
        return TextUtils2.isBlank(sku) || "ghost_city".equalsIgnoreCase(sku);
    }

    /**
     * Unlike isEmptyOrGhostCity, a blank or null sku gives false here.
     */
    public static boolean isGhostCity(String sku) {
        return "ghost_city".equalsIgnoreCase(sku);
    }

    /**
     * Reads the selected guide's ZHASCITYAREAFILTER. Only the value 1 gives true. Any other value,
     * no selected guide, or an error gives false.
     */
    public static boolean hasCityAreaFilter(DatabaseAccess db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT  zguide.ZHASCITYAREAFILTER  from zguide  where zguide.zisselected=1 ", null);
            if (null != cursor && cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                return i == 1;
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * True when the guide with this SKU has at least one article whose category id equals the
     * bound value "41", and both returned ids are positive. A blank sku returns false before any
     * query runs, and the finally block then closes a null cursor.
     */
    public static boolean hasCategory41Article(String sku, DatabaseAccess db) {
        Cursor cursor = null;
        try {

            if (TextUtils2.isBlank(sku)) {
                return false;
            }

            String query = " select  " +
                    " ZGUIDE.ZIDMTRIP  , ZARTICLECATEGORY.ZIDMTRIP  " +
                    " from zguide  " +
                    " left join zarticle on zarticle.zguide=zguide.zidmtrip  " +
                    " left join ZARTICLECATEGORY on zarticle.ZARTICLECATEGORY=ZARTICLECATEGORY.zidmtrip" +
                    " where ZGUIDE.ZSKU=?  and ZARTICLECATEGORY.ZIDMTRIP=?";

            // The SKU is lowercased with the default locale before binding. A stored SKU with
            // uppercase letters therefore does not match.
            String[] args = new String[]{sku.toLowerCase(), "41"};

            cursor = db.rawQuery(query, args);
            if (null != cursor && cursor.moveToFirst()) {
                // The LEFT JOINs combined with the WHERE on the category id mean that a row exists
                // only when a matching article exists. The positivity check is an extra guard on
                // the id values.
                int guideId = cursor.getInt(0);
                int categoryid = cursor.getInt(1);
                if (guideId > 0 && categoryid > 0) {
                    return true;
                }
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }


    /**
     * Passing a null sku makes getUpdateTime read the selected guide.
     */
    public static long getSelectedUpdateTime(DatabaseAccess db) {
        return getUpdateTime(db, null);
    }

    /**
     * Returns the guide's ZUPDATETIMESTAMP multiplied by 1000, so a stored value is treated as
     * seconds and returned as milliseconds. Example: a stored 1500 gives 1500000. The guide is the
     * one for sku, or the selected one when sku is blank. Returns -1 when there is no row or the
     * query fails.
     */
    public static long getUpdateTime(DatabaseAccess db, String sku) {
        Cursor cursor = null;
        try {

            String where = TextUtils2.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?";
            String[] args = TextUtils2.isBlank(sku) ? null : new String[]{sku};

            String query = "select ZUPDATETIMESTAMP  from zguide  where " + where;
            cursor = db.rawQuery(query, args);
            if (null != cursor && cursor.moveToFirst()) {
                return cursor.getLong(0) * 1000;
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return -1L;
    }

    /**
     * Takes the larger of ZUSERUPDATE and ZUPDATETIMESTAMP with SQLite's two-argument max, after
     * COALESCE turns each null into 1. Example: 200 and null give max(200,1)=200, returned as
     * 200000 ms; both null give 1000. With no matching row or on error, the current time is
     * returned, not the -1 that getUpdateTime uses.
     */
    public static long getLatestUpdateTime(DatabaseAccess db, String sku) {
        Cursor cursor = null;
        try {

            String where = TextUtils2.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?";
            String[] args = TextUtils2.isBlank(sku) ? null : new String[]{sku};

            String query = "select " +
                    " max(COALESCE(ZUSERUPDATE,1),COALESCE(ZUPDATETIMESTAMP,1)) " +
                    " from zguide  where " + where;
            cursor = db.rawQuery(query, args);
            if (null != cursor && cursor.moveToFirst()) {
                return cursor.getLong(0) * 1000;
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return System.currentTimeMillis();
    }


    /**
     * Wraps the SKU as a single SQL string literal by doubling inner quotes. Example: a'b becomes
     * 'a''b'. A null sku becomes the literal 'null' through String.valueOf.
     */
    public static boolean deleteGuide(DatabaseAccess db, String sku) {
        return deleteGuideAndRelatedRows(db, "'" + String.valueOf(sku).replace("'", "''") + "'");
    }

    /**
     * param is raw SQL placed inside IN (...), so callers must pass quoted literals such as
     * "'x','y'". Steps that find rows through zguide run before the guide rows are deleted. Orphan
     * sweeps run afterwards. Each city or guide subquery ends in limit 1, so only one id is used
     * there even when param lists several SKUs. No transaction is opened in this method: steps
     * done before a failure are not undone here, and the method then returns false.
     */
    public static boolean deleteGuideAndRelatedRows(DatabaseAccess db, String param) {
        try {

            // Called first, while the picture, POI and guide rows for these SKUs still exist in
            // the database.
            Picture.deleteFiles(param, db, true);


            // Delete from download
            String query = " delete FROM ZDATADOWNLOAD " +
                    "WHERE zsku in ( " + param + ")";

            db.execSqlNow(query, null);


            // Delete pictures
            query = " delete FROM zpicture WHERE zpoi in (" +
                    "  select zidmtrip  from zpoi  where zcity = ( " +
                    "SELECT zcity.zidmtrip" +
                    " FROM zguide  " +
                    "LEFT JOIN zcity   ON zcity.zguide=zguide.zidmtrip  " +
                    "WHERE zguide.zsku  in ( " + param + ") limit 1 " +
                    "))";

            // Pictures are removed through the POIs of the guide's city, so this step must precede
            // the POI delete. Once the POIs are gone, the subquery would find nothing.
            db.execSqlNow(query, null);

            // Delete POIs
            query = " delete FROM zpoi  WHERE zcity = (  SELECT  " +
                    "zcity.zidmtrip  FROM zguide  " +
                    "LEFT JOIN zcity   ON zcity.zguide=zguide.zidmtrip  " +
                    "WHERE  zguide.zsku in ( " + param + ") limit 1  ) ";

            // Stations, streets and articles below locate their rows through zguide, so they must
            // also run before the guide rows are deleted.
            db.execSqlNow(query, null);


            // Delete stations
            query = " delete FROM ZSTATIONNAME  " +
                    "WHERE zcity = (  SELECT zcity.zidmtrip  FROM zguide   " +
                    "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  " +
                    "WHERE zguide.zsku in ( " + param + ") limit 1  ) ";

            db.execSqlNow(query, null);


            // Delete streets
            query = " delete FROM ZSTREETNAME   WHERE zcity = ( " +
                    " SELECT zcity.zidmtrip  " +
                    " FROM zguide  " +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  " +
                    " WHERE zguide.zsku in (" + param + ") limit 1  ) ";

            db.execSqlNow(query, null);


            // Delete articles
            query = " delete FROM ZARTICLE  WHERE zguide = ( SELECT  " +
                    "zguide.zidmtrip  FROM zguide  WHERE zguide.zsku in (" + param + ") limit 1  ) ";

            db.execSqlNow(query, null);


            // Run after the POI delete, so the anti-join sweeps see the removed POIs as missing.
            // Its result is ignored.
            deletePoiRelatedRows(db);

            // Delete from guide
            query = " delete FROM zguide " +
                    " WHERE " +
                    "zsku in ( " + param + ")";

            // Deleted only after every subquery above that looks up the guide by zsku has run.
            db.execSqlNow(query, null);


            // Delete from datadownload
            query = " delete FROM ZDATADOWNLOAD  WHERE  ZDATADOWNLOAD.zsku not null " +
                    " AND ZDATADOWNLOAD.zsku not like '' " +
                    " AND ZDATADOWNLOAD.zsku not in (SELECT zguide.zsku FROM zguide  )";

            // A second sweep drops download rows with a non-empty SKU that matches no remaining
            // guide. This covers SKUs not listed in param.
            db.execSqlNow(query, null);


            query = "update ztrip set zcreatedat=-1,zupdatedat=-1 " +
                    " WHERE  zidshare in ( " +
                    "SELECT zidmtrip FROM zdestinations WHERE zguidesku in ( " + param + "))";
            // Trips linked through zdestinations to the deleted SKUs are kept, but their
            // zcreatedat and zupdatedat are set to -1.
            db.execSqlNow(query, null);


            String s = " delete from zcity  where zguide>0  " +
                    "and zguide not in (select zidmtrip from zguide) ";
            // Removes cities whose positive zguide no longer names an existing guide. Cities with
            // zguide 0 or null are kept.
            db.execSqlNow(s, null);

            s = " delete from zcity  where  zparentregion >0 " +
                    "and zparentregion not in (select zidmtrip from zcity) ";
            // Runs after the previous delete, so child regions of cities removed just above are
            // removed here too. It makes a single pass over zparentregion.
            db.execSqlNow(s, null);

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
        return true;
    }


    /**
     * Each statement deletes child rows whose positive POI reference (or model id for 'poi') finds
     * no zpoi row, using a LEFT JOIN ... z_pk IS NULL anti-join. The ZSOURCE sweeps for pictures,
     * descriptions and reviews come after those tables are swept, so sources of rows removed just
     * before are caught as well. Returns true even when a statement throws; the error is logged
     * and the remaining statements are skipped.
     */
    private static boolean deletePoiRelatedRows(DatabaseAccess db) {
        try {

            // The zpoi>0 condition keeps descriptions that are not tied to any POI.
            String query = " DELETE FROM ZDESCRIPTION " +
                    " WHERE zpoi>0 AND z_pk in (SELECT ZDESCRIPTION.z_pk " +
                    " FROM ZDESCRIPTION  LEFT JOIN zpoi ON zpoi.zidmtrip=zdescription.zpoi " +
                    " WHERE zdescription.zpoi>0 AND zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZMODELTAG  " +
                    "WHERE zmodelid>0 AND zmodeltype ='poi' AND " +
                    "zidmtrip in (SELECT ZMODELTAG.ZIDMTRIP " +
                    "FROM ZMODELTAG  LEFT JOIN zpoi ON zpoi.zidmtrip=ZMODELTAG.zmodelid  " +
                    "WHERE ZMODELTAG.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZOPERATIONHOURS " +
                    "WHERE zpoi>0 AND zidmtrip in (SELECT ZOPERATIONHOURS.zidmtrip " +
                    "FROM ZOPERATIONHOURS  LEFT JOIN zpoi ON zpoi.zidmtrip=ZOPERATIONHOURS.zpoi " +
                    " WHERE ZOPERATIONHOURS.zpoi>0 AND zpoi.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZPICTURE  " +
                    "WHERE zpoi>0 AND zidmtrip in (SELECT ZPICTURE.zidmtrip  " +
                    "FROM ZPICTURE  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPICTURE.zpoi  " +
                    " WHERE ZPICTURE.zpoi>0 AND zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZPOIPRICECATEGORY  WHERE zpoi>0 AND zidmtrip in " +
                    "(SELECT ZPOIPRICECATEGORY.zidmtrip " +
                    "FROM ZPOIPRICECATEGORY  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIPRICECATEGORY.zpoi  " +
                    "WHERE ZPOIPRICECATEGORY.zpoi>0 AND zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


            // Relations are swept twice, once by source POI and once by target POI. A relation
            // missing either end is removed.
            query = " DELETE FROM ZPOIRELATION  WHERE ZFROMPOI>0 AND zidmtrip in " +
                    "(SELECT ZPOIRELATION.zidmtrip  FROM ZPOIRELATION  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ZFROMPOI  " +
                    "WHERE ZPOIRELATION.ZFROMPOI>0 AND zpoi.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZPOIRELATION  WHERE ztopoi>0 AND zidmtrip in " +
                    "( SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ztopoi  " +
                    "WHERE ZPOIRELATION.ztopoi>0 AND zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZREVIEW  WHERE zpoi>0 AND zidmtrip in" +
                    " ( SELECT ZREVIEW.zidmtrip FROM ZREVIEW  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZREVIEW.zpoi WHERE ZREVIEW.zpoi>0 AND zpoi.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='poi' AND " +
                    "zidmtrip in (SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZSOURCE.zmodelid  " +
                    "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


            // Must follow the ZPICTURE sweep above, or sources of pictures removed in this same
            // call would survive until the next call.
            query = "DELETE FROM ZSOURCE WHERE  zmodelid>0 AND zmodeltype ='picture' AND " +
                    "zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE " +
                    "LEFT JOIN zpicture ON zpicture.zidmtrip=ZSOURCE.zmodelid  " +
                    "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='picture' AND " +
                    "zpicture.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='description' " +
                    "AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  " +
                    "LEFT JOIN zdescription ON zdescription.zidmtrip=ZSOURCE.zmodelid  " +
                    "WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='description' AND " +
                    "zdescription.z_pk is null)";
            db.execSqlNow(query, null);


            query = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='review' " +
                    "AND zidmtrip in ( " +
                    "SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE " +
                    "LEFT JOIN zreview ON zreview.zidmtrip=ZSOURCE.zmodelid  " +
                    " WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='review' AND " +
                    "zreview.z_pk is null) ";
            db.execSqlNow(query, null);


            // Only translations with model type 'poi' are swept. Guide and other translations are
            // left untouched.
            query = " DELETE FROM ZTRANSLATION  WHERE zmodelid>0 AND zmodeltype ='poi' AND " +
                    "zidmtrip in ( SELECT ZTRANSLATION.ZIDMTRIP FROM ZTRANSLATION  " +
                    "LEFT JOIN zpoi ON zpoi.zidmtrip=ZTRANSLATION.zmodelid  " +
                    "WHERE ZTRANSLATION.zmodelid>0 AND zmodeltype ='poi' AND " +
                    "zpoi.z_pk is null) ";
            db.execSqlNow(query, null);


        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return true;
    }


    /**
     * Reads one row of flag columns for the guide with this SKU and returns true only when every
     * column reads exactly 1. No row or any exception gives false. The columns are two from
     * LanguageColumns.column and, for guidebooks, two legal-text checks; the source-configuration
     * check is always included. Example: HAS_SOURCE_CONF reading 0 makes the loop stop and return
     * false.
     */
    public static boolean isGuideComplete(
            DatabaseAccess db, String selectedGuideSku, boolean isLocalized, boolean checkLegal, boolean isGuidebook) {
        Cursor cursor = null;
        try {
            // Each legal check counts ZLEGAL rows of its type in the user language, the default
            // language or 'en'. The comparison is ==1, so both zero rows and two rows fail.
            String query = "select " +
                    LanguageColumns.column("LANGUAGE.ZCODE", isLocalized, 1, checkLegal) +
                    "," + LanguageColumns.column("LANGUAGEDEFAULT.ZCODE", isLocalized, 2, checkLegal) +
                    (isGuidebook ? (

                            " ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='privacy_policy' and ZLEGAL.zmodelid=zguide.zidmtrip " +
                                    "  AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE or" +
                                    "  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or" +
                                    "  ZLEGAL.zlanguage ='en'" +
                                    ") ) == 1  as HAS_LEGAL_PRIV_PO") : "") +
                    (isGuidebook ? (" ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='terms_conditions' " +
                            "and ZLEGAL.zmodelid=zguide.zidmtrip  " +
                            " AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE or" +
                            "  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or" +
                            "  ZLEGAL.zlanguage ='en'" +
                            ") ) == 1  as HAS_LEGAL_TERMS_COND") : "") +
                    ",(select count(zfile) from ZDATADOWNLOAD where " +
                    "ZDATADOWNLOAD.ZFILE='source_conf' " +
                    "and ZDATADOWNLOAD.zidmtrip=zguide.zsourceconf ) ==1 as HAS_SOURCE_CONF " +
                    " from zguide  " +
                    " left join zcity on zcity.zguide=zguide.zidmtrip  " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
                    "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  " +
                    "left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  " +
                    "left join ZLANGUAGE LANGUAGE on case " +
                    "when " +
                    "(select ZUSERLANGUAGE from zlanguage where ZUSERLANGUAGE=1 limit 1)" +
                    "==1 then LANGUAGE.ZUSERLANGUAGE =1 else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
                    "end  " +
                    "where zguide.zsku=? ";


            cursor = db.rawQuery(query, new String[]{selectedGuideSku});
            // Only the first row is checked, although the left join on zcity can produce several.
            if (null != cursor && cursor.moveToFirst()) {
                String[] names = cursor.getColumnNames();
                int length = names.length;
                boolean isComplete = true;
                for (int i = 0; i < length; i++) {
                    // The &= and break together stop at the first column that is not 1, so later
                    // columns are never read.
                    isComplete &= cursor.getInt(cursor.getColumnIndex(names[i])) == 1;
                    if (!isComplete) {
                        break;
                    }
                }
                return isComplete;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * True as soon as one advertising picture qualifies. Qualifying means a positive picture id, a
     * non-empty file name, and an active, not hidden POI. Its city must belong to the selected
     * guide, or it has no city (null or below 1). When the guide has ZHASCITYFILTER=1, the city
     * must also be the main 'city' region.
     */
    public static boolean hasAdvertisingPictures(DatabaseAccess db) {
        Cursor cursor = null;
        try {
            String query = " SELECT zpicture.zimagefilename" +
                    " FROM zsubject" +
                    " left join zguide on zguide.zisselected=1 " +
                    "" +
                    " LEFT JOIN ZPOI ON ZPOI.zsubject=zsubject.zidmtrip" +
                    " LEFT JOIN zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' " +
                    " LEFT JOIN ZCITY CITY on zpoi.zcity=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP " +
                    " LEFT JOIN zpicture ON zpicture.ZPOI=ZPOI.zidmtrip WHERE  ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  " +
                    "  and (  (  case when zguide.ZHASCITYFILTER=1  then   CITY.zismain=1  else  1==1  end  and zguide.zidmtrip=city.zguide  )  or zpoi.zcity is null  or zpoi.zcity<1 )  AND zpicture.zidmtrip>0 AND zsubject.ztype = 'advertising' AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''"
                    ;

            cursor = db.rawQuery(query, null);
            if (null != cursor && cursor.moveToFirst()) {
                return true;
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Picks the next advertising picture for the selected guide in the current app language. Rows
     * are ordered by POI popularity rank, then picture id. Returns {file name, caption, id, moi,
     * people file name, people name} from the first six result columns. If both the file name and
     * the caption are blank, including when the query returns no rows, or on any error, it defers
     * to getFallbackAdPicture.
     */
    public static String[] getNextAdPicture(DatabaseAccess db) {

        String joins = " left join zguide on zguide.zisselected=1 ";
        joins += Picture.getPoiJoinClause();
        joins += " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ";
        joins += SqlFragments.subjectConfItemJoin("zsubject.zidmtrip");

        String orderBy = "ZPOI.zpopularityrank asc, zpicture.zidmtrip asc";

        try {
            String selection = "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    "AND zsubject.ztype= 'advertising' " +
                    "AND ZPOI.zisactive=1 " +
                    "AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND zpicture.ZLANGUAGE= " + "'" + AppSettings.getLanguageCode(db.context) + "'";

            try (Cursor cursor = db.queryWithOrder("zpicture",
                    joins,
                    PoiQueries.searchFieldColumns,
                    selection,
                    null,
                    orderBy)) {

                // Advance to the item after the last shown one, wrapping to the first
                int pu = AppSettings.getInstance(db.context).getInt("KEY_PUB_ITEM", -1);
                int index = 0;
                // Rotation: -1 (never stored) starts at row 0; otherwise the stored index plus
                // one, wrapped to 0 at the row count. Example: with 4 rows and a stored 2, index 3
                // is used and 3 is stored; the next call computes 4, which wraps to 0.
                if (pu == -1) {
                    index = 0;
                } else {
                    index = pu + 1;
                    if (index >= cursor.getCount()) {
                        index = 0;
                    }
                }
                int tempIndex = 0;
                String zImageFileName = null;
                String mCaption = null;
                String zIdMTrip = null;
                String moi = null;
                String peopleFileName = null;
                String peopleName = null;
                // Copies each row until the target index is reached. The fields therefore hold the
                // row at that index, or the last row if the list is shorter.
                while (null != cursor && cursor.moveToNext()) {
                    zImageFileName = cursor.getString(0);
                    mCaption = cursor.getString(1);
                    zIdMTrip = cursor.getString(2);
                    moi = cursor.getString(3);
                    peopleFileName = cursor.getString(4);
                    peopleName = cursor.getString(5);

                    if (tempIndex == index) {
                        break;
                    }
                    tempIndex++;
                }

                // The stored index is not updated on this path, so the fallback starts from the
                // same stored value.
                if (TextUtils2.isBlank(zImageFileName) && TextUtils2.isBlank(mCaption)) {
                    return getFallbackAdPicture(db);
                }

                AppSettings.getInstance(db.context).putInt("KEY_PUB_ITEM", index);
                return new String[]{zImageFileName, mCaption, zIdMTrip, moi, peopleFileName, peopleName};
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return getFallbackAdPicture(db);
        }

    }

    /**
     * Same rotation as getNextAdPicture, ordered only by picture id. The picture language must
     * equal LANGUAGE.ZCODE. LANGUAGE is the user language when that code appears in the guide's
     * language configuration, and otherwise the guide's default language. When the guide has no
     * default item, the default language of the first 'app' guide's configuration is used. Blank
     * results or errors defer to getDefaultAdPicture.
     */
    private static String[] getFallbackAdPicture(DatabaseAccess db) {
        Cursor cursor = null;
        try {


            String dTable = "zpicture";
            String joins = " left join zguide on zguide.zisselected=1 ";

            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
                    "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  " +
                    "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  " +
                    "left join ZLANGUAGE LANGUAGE on case " +
                    "when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul " +
                    "WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode " +
                    "FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE " +
                    "ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF " +
                    "and ul.zcode=zlanguage.zcode " +
                    ") LIMIT 1 " +
                    " ) " +
                    "==1 " +
                    "then LANGUAGE.ZUSERLANGUAGE =1 else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
                    "end ";
            joins += Picture.getPoiJoinClause();
            joins += " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ";
            joins += SqlFragments.subjectConfItemJoin("zsubject.zidmtrip");

            String orderBy = "zpicture.zidmtrip asc";

            String selection = "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +

                    "AND zsubject.ztype= 'advertising' " +
                    "AND ZPOI.zisactive=1 " +
                    "AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE ";

            cursor = db.queryWithOrder(dTable, joins, PoiQueries.searchFieldColumns,
                    selection, null, orderBy);

            // All three ad methods read and write this same key. An index advanced over one result
            // list is applied to another list. Example: a stored 4 against a 2-row list gives 5,
            // which wraps to 0.
            int pu = AppSettings.getInstance(db.context)
                    .getInt("KEY_PUB_ITEM", -1);
            int index = 0;
            if (pu == -1) {
                index = 0;
            } else {
                index = pu + 1;
                if (index >= cursor.getCount()) {
                    index = 0;
                }
            }

            int tempIndex = 0;
            String zImageFileName = null;
            String mCaption = null;
            String zIdMTrip = null;
            String moi = null;
            String peopleFileName = null;
            String peopleName = null;
            while (null != cursor && cursor.moveToNext()) {
                zImageFileName = cursor.getString(0);
                mCaption = cursor.getString(1);
                zIdMTrip = cursor.getString(2);
                moi = cursor.getString(3);
                peopleFileName = cursor.getString(4);
                peopleName = cursor.getString(5);

                if (tempIndex == index) {
                    break;
                }
                tempIndex++;
            }

            if (TextUtils2.isBlank(zImageFileName) && TextUtils2.isBlank(mCaption)) {
                return getDefaultAdPicture(db);
            }

            AppSettings.getInstance(db.context).putInt("KEY_PUB_ITEM", index);
            return new String[]{zImageFileName, mCaption, zIdMTrip, moi, peopleFileName, peopleName};
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return getDefaultAdPicture(db);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Last step of the ad chain. It applies no language filter, keeps the subject-configuration,
     * active, not hidden and advertising conditions, and orders by picture id. It stores the index
     * and returns the array even when every field is null. It returns null only when an exception
     * occurs.
     */
    private static String[] getDefaultAdPicture(DatabaseAccess db) {
        Cursor cursor = null;
        try {


            String dTable = "zpicture";
            String joins = " left join zguide on zguide.zisselected=1 ";

            joins += Picture.getPoiJoinClause();
            joins += " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ";
            joins += SqlFragments.subjectConfItemJoin("zsubject.zidmtrip");

            String orderBy = "zpicture.zidmtrip asc";

            String selection = "ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    "AND ZPOI.zisactive=1 " +
                    "AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND zsubject.ztype= 'advertising'";

            cursor = db.queryWithOrder(dTable, joins, PoiQueries.searchFieldColumns,
                    selection, null, orderBy);

            int index = 0;
            int pu = AppSettings.getInstance(db.context)
                    .getInt("KEY_PUB_ITEM", -1);
            if (pu == -1) {
                index = 0;
            } else {
                index = pu + 1;
                if (index >= cursor.getCount()) {
                    index = 0;
                }
            }
            int tempIndex = 0;
            String zImageFileName = null;
            String mCaption = null;
            String zIdMTrip = null;
            String moi = null;
            String peopleFileName = null;
            String peopleName = null;
            while (null != cursor && cursor.moveToNext()) {
                zImageFileName = cursor.getString(0);
                mCaption = cursor.getString(1);
                zIdMTrip = cursor.getString(2);
                moi = cursor.getString(3);
                peopleFileName = cursor.getString(4);
                peopleName = cursor.getString(5);

                if (tempIndex == index) {
                    break;
                }
                tempIndex++;
            }
            AppSettings.getInstance(db.context).putInt("KEY_PUB_ITEM", index);
            return new String[]{zImageFileName, mCaption, zIdMTrip, moi, peopleFileName, peopleName};
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns {name lowercased with the default locale and spaces replaced by underscores, SKU,
     * zidmtrip as int, ZTRAVELTYPE of the zvoyage row with zismain=1}. Example: name "New Town"
     * gives "new_town". Returns null when no guide is selected or the query fails.
     */
    public static Object[] getSelectedGuideInfo(DatabaseAccess db) {
        Cursor cursor = null;
        String query = " SELECT " +
                " zguide.zname" +
                "  , zguide.ZSKU " +
                " ,zguide.zidmtrip " +
                ", (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1)" +
                " " +
                " FROM zguide " +
                " WHERE " +
                " zguide.zisselected=1 ";
        try {
            cursor = db.rawQuery(query, null);
            if (null != cursor && cursor.moveToFirst()) {
                String fileName = cursor.getString(0);
                return new Object[]{fileName
                        .toLowerCase(Locale.getDefault())
                        .replace(" ", "_"), cursor.getString(1), cursor.getInt(2),
                        cursor.getString(3)
                };
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return null;

    }

    /**
     * Like getLocalizedSelectedName, but for any SKU bound as an argument. The value read is
     * returned unchanged. "" is returned only when no row matches or on error.
     */
    public static String getGuideNameBySku(DatabaseAccess db, String sku) {
        String tag = db.getClass().getName();
        Cursor cursor = null;
        try {

            String guideColumn = "zguide.zname";
            String query = " SELECT " +
                    PoiQueries.coalesceTwo("GUIDETRANSLATION.zname", guideColumn) +
                    " FROM zguide  LEFT JOIN " +
                    "ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND " +
                    "GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND " +
                    "GUIDETRANSLATION.zlanguage = '" + AppSettings.getLanguageCode(db.context) + "' " +
                    "WHERE zguide.zsku=?";

            cursor = db.rawQuery(query, new String[]{sku});
            if (null != cursor && cursor.moveToFirst()) {
                String fileName = cursor.getString(0);
                return fileName;

            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * The time is written as a bare number and the SKU as an escaped literal. getLatestUpdateTime
     * multiplies the stored value by 1000, so l is read back as seconds. A null SKU becomes the
     * literal 'null' and matches no ordinary row.
     */
    public static void setUserUpdateTime(long l, String selectedGuideSku, DatabaseAccess db) {
        String query = " update zguide set ZUSERUPDATE=" + l + " WHERE zsku=" + "'"
                + String.valueOf(selectedGuideSku).replace("'", "''") + "'";
        db.execSql(query);
    }

    /**
     * Writes only to the row whose zsku is 'tahiti', whatever guide is selected.
     */
    public static void setTravelUpdateTime(DatabaseAccess db, long zTravelUpdate) {
        String query = " update zguide set ZTRAVELUPDATE=" + zTravelUpdate + " WHERE zsku=" + "'tahiti'";
        db.execSql(query);
    }

    /**
     * Skipped for blank or "ghost_city" SKUs. The where clause never changes a row whose
     * ZDOWNLOADSTATUS is already 10. Quotes in the SKU are doubled because the where text is built
     * by string concatenation.
     */
    public static void setDownloadStatus(int status, String sku, DatabaseAccess db) {
        if (isEmptyOrGhostCity(sku))
            return;
        ContentValues cv = new ContentValues();
        cv.put("ZDOWNLOADSTATUS", status);
        String where = " ZDOWNLOADSTATUS!= 10 and ZGUIDE.zsku='" + sku.replace("'", "''") + "'";
        db.update("ZGUIDE", where, cv);
        cv.clear();
    }

    /**
     * Every guide whose status is 2 is set to 1.
     */
    public static void resetDownloadingStatus(DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        cv.put("ZDOWNLOADSTATUS", 1);
        String where = " ZDOWNLOADSTATUS==2";
        db.update("ZGUIDE", where, cv);
        cv.clear();
    }


    /**
     * Maps each SKU to its download status, reporting any value of 0 or below as 1. Example: 0 and
     * -3 both become 1. If two rows share a SKU, the later row read overwrites the earlier one in
     * the map.
     */
    public static HashMap<String, Integer> getDownloadStatusMap(DatabaseAccess db) {
        String tag = db.getClass().getName();
        Cursor cursor = null;

        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        try {

            String query = " select zguide.ZDOWNLOADSTATUS " +
                    ", zguide.zsku " +
                    " from zguide ";
            cursor = db.rawQuery(query, null);
            while (null != cursor && cursor.moveToNext()) {
                int downloadStat = cursor.getInt(0);
                String guideId = cursor.getString(1);
                if (downloadStat <= 0) {
                    downloadStat = 1;
                }
                hashmap.put(guideId, downloadStat);
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {

            CommonUtils.closeCursor(cursor);
        }
        return hashmap;
    }

    /**
     * Builds dialog items for guides of type 'full', sorted by SKU, each with its translated name
     * if one exists in the app language and otherwise its base name. In LIKE the underscore
     * matches any single character, so '%_airport' excludes every SKU that ends in 'airport' after
     * at least one other character.
     */
    public static ArrayList<GuideChoiceDialog.GuideItem> getGuideItems(DatabaseAccess db) {
        ArrayList<GuideChoiceDialog.GuideItem> list = new ArrayList<GuideChoiceDialog.GuideItem>();
        try (Cursor cursor = db.rawQuery("select " +
                        "  zguide.zsku as ZGUIDE_ZSKU , " +
                        "COALESCE( ZGUIDETRANSLATION.zname,zguide.zname ) as ZGUIDE_ZNAME , " +
                        "zguide.ZDOWNLOADSTATUS as zguide_zdownloadstatus  " +
                        "from zguide  " +
                        "LEFT JOIN  ZTRANSLATION ZGUIDETRANSLATION ON ZGUIDETRANSLATION.ZMODELTYPE = 'guide'  " +
                        "AND ZGUIDETRANSLATION.zlanguage = '" + AppSettings.getLanguageCode(db.context) + "' " +
                        "AND ZGUIDETRANSLATION.zmodelid = zguide.zidmtrip  " +
                        "where  zguide.zguidetype='full'  and zguide.zsku  not like '%_airport' " +
                        "order by  zguide.zsku asc ", null)
        ) {

            while (null != cursor && cursor.moveToNext()) {
                String zsku = DatabaseAccess.getString(cursor, "ZGUIDE_ZSKU");
                String name = DatabaseAccess.getString(cursor, "ZGUIDE_ZNAME");
                int status = DatabaseAccess.getIntColumn(cursor, "ZGUIDE_ZDOWNLOADSTATUS");
                list.add(new GuideChoiceDialog.GuideItem(zsku, name, status));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return list;
    }

    /**
     * True only if a guide of type 'app', outside the '%_airport' pattern, exists with a positive
     * zidmtrip. An empty result or an error leaves it false.
     */
    public static boolean hasAppGuide(DatabaseAccess db) {
        boolean has = false;
        try (Cursor cursor = db.rawQuery(" SELECT " +
                        "zguide.zidmtrip " +
                        " from zguide " +
                        " WHERE " +
                        " zguide.zguidetype = 'app'  " +
                        "AND zguide.zsku NOT LIKE '%_airport' " +
                        " limit 1"
                , null)) {
            if (null != cursor) {
                has = cursor.moveToNext() && cursor.getInt(0) > 0;
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return has;
    }

    // Returns true unless the guide's bounding box has a non-empty map package; false on error
    public static boolean hasMapPackage(String param, DatabaseAccess db) {
        // Starts as true, so an unknown SKU or a guide with no ZBOUNDINGBOX row keeps that value.
        boolean hasMapPackage = true;
        try (
                Cursor cursor = db.rawQuery(
                        " select " +
                                "ZBOUNDINGBOX.zmappackage " +
                                "from zguide  " +
                                "left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype= 'guide'  " +
                                "and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip  " +
                                "where  zguide.ZSKU= ?  ", new String[]{param}
                )) {
            if (cursor != null) {
                // Only the first row is read. Example: zmappackage "abc" gives false; a null or
                // blank value gives true.
                if (cursor.moveToNext() && !TextUtils2.isBlank(cursor.getString(0))) {
                    hasMapPackage = false;
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        return hasMapPackage;
    }

}
