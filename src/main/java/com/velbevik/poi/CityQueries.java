/*
 * Static helpers that read and update city rows in the local database through DatabaseAccess,
 * mostly scoped to the guide whose zisselected flag is 1. clearMainCities and setMainCity rewrite
 * the zismain flags and reset the AppSettings free-guide flag; setMainCity also clears
 * MapManager's cached selectedPolyline, so the next CurrencyInfo.getSelectedCurrency call re-reads
 * the currency. The lookup methods run SQL, catch every Throwable, report it through
 * ExceptionReporter and then return an empty string, null or an empty list. The cityId field is
 * compared only by equals.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;

import java.util.ArrayList;

public final class CityQueries {

    public int cityId;

    /**
     * Clears zismain on cities outside the selected guide's city set. The MapManager showLabels
     * flag picks the column tested: with it on, a city keeps its flag when its parent region is
     * one of those cities; with it off, when its own id is. Returns true even when the update
     * throws.
     */
    public static boolean clearMainCities(DatabaseAccess c) {
        try {
            // Runs before the update, so the flag is reset even if the SQL then fails.
            AppSettings.setFreeGuideV4(c.context, false);
            if (MapManager.obtain(c.context).showLabels) {
                String sql = " update zcity set zismain=0" +
                " where zcity.zparentregion not in (" +
                "  select zcity.zidmtrip" +
                " from zguide" +
                "   left join zregiontype on zregiontype.zsku= 'city'" +
                "   left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype" +
                "   where zguide.zisselected=1" +
                " )";
                c.execSql(sql);
            } else {
                String sql = " update zcity set zismain=0" +
                " where zidmtrip not in (" +
                "  select zcity.zidmtrip" +
                " from zguide" +
                "   left join zregiontype on zregiontype.zsku= 'city'" +
                "   left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype" +
                "   where zguide.zisselected=1" +
                " )";
                c.execSql(sql);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return true;
    }

    /**
     * Runs two updates in order. First, every city picked by the bounding-box subquery for the
     * selected guide gets zismain 0. Then the row whose zidmtrip equals cityId gets 1. The
     * subquery follows the guide's flags: with ZHASCITYAREAFILTER it takes city-area rows whose
     * parent is the guide's city; with ZHASCITYFILTER it takes the guide's city rows; otherwise it
     * takes boxes of model type 'guide'. Returns true only when the second update touched at least
     * one row. A non-positive id returns false without any database access.
     */
    public static boolean setMainCity(DatabaseAccess c, int cityId) {
        if (cityId <= 0) return false;
        int updated = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("zismain", "0");
            String where = "zidmtrip IN (" +
                    "  SELECT CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN CITYAREA.zidmtrip else CITY .zidmtrip end " +
                    "  FROM ZBOUNDINGBOX " +
                    " LEFT JOIN zguide ON zguide.zisselected = 1 " +
                    " LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku =  'city_area' " +
                    " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip = ZBOUNDINGBOX.ZMODELID " +
                    "  AND CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP " +
                    " LEFT JOIN zregiontype CITYREGIONTYPE ON CITYREGIONTYPE.zsku =  'city' " +
                    " LEFT JOIN ZCITY CITY ON ZBOUNDINGBOX.ZMODELID = CITY.zidmtrip " +
                    "  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP " +
                    " WHERE  zguide.zidmtrip > 0 " +
                    "   AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL " +
                    "  AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL " +
                    "   AND (  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 " +
                    " THEN ZBOUNDINGBOX.zmodeltype = 'city_area' " +
                    "   AND CITYAREA.zparentregion = (  SELECT zidmtrip  FROM zcity  WHERE zcity.zguide = zguide.zidmtrip  ) " +
                    " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 " +
                    " THEN ZBOUNDINGBOX.zmodeltype =  'city' " +
                    "   AND CITY.zguide = zguide.zidmtrip " +
                    " ELSE ZBOUNDINGBOX.zmodeltype = 'guide' " +
                    " END  END ) )";
            c.update("zcity", where, values);
            // The same ContentValues is reused; put replaces the zismain entry, so the second
            // update writes 1.
            values.put("zismain", "1");
            String whereString = "zidmtrip=" + cityId;
            updated = c.update("zcity", whereString, values);
            AppSettings.setFreeGuideV4(c.context, false);
            // Drops the cached selected currency so that it follows the new main city.
            MapManager.obtain(c.context).selectedPolyline = null;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return updated > 0;
    }

    /**
     * Binds the guide SKU as a parameter and returns the first row's city SKU. Because of the LEFT
     * JOIN, a guide with no city still gives a row, and its value is null. Also returns null when
     * no guide matches or the query fails.
     */
    public static String getCitySku(DatabaseAccess c, String guideSKu) {
        String sql = " SELECT zcity.ZSKU " +
                " FROM zguide " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " WHERE zguide.zsku= ? ";
        try (Cursor cursor = c.rawQuery(sql, new String[]{guideSKu})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Collects every row from queryCitySkus. The try-with-resources block closes the cursor, and a
     * null cursor yields an empty list.
     */
    public static ArrayList<String> listCitySkus(DatabaseAccess c, String sku) {
        ArrayList<String> skus = new ArrayList<>();
        try (Cursor cursor = queryCitySkus(c, sku)) {
            while (cursor != null && cursor.moveToNext()) {
                skus.add(cursor.getString(0));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return skus;
    }

    /**
     * Runs the same query as getCitySku but returns the open cursor, which the caller must close.
     * Returns null if rawQuery throws.
     */
    public static Cursor queryCitySkus(DatabaseAccess c, String guideSKu) {
        String sql = " SELECT zcity.ZSKU" +
                " FROM zguide " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " WHERE " +
                " zguide.zsku = ? ";
        try {
            return c.rawQuery(sql, new String[]{guideSKu});
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Builds one row for the POI whose z_pk is poiId and reads only its first column. That column
     * picks a translated name according to the selected guide's flags: the city-area name, else
     * the city name, else the guide name. Each choice falls back to the untranslated name through
     * PoiQueries.coalesceTwo. Returns an empty string when no row comes back or the query fails.
     */
    public static String getPoiCityName(int poiId, DatabaseAccess c) {
        String only = "";
        String lang = AppSettings.getLanguageCode(c.context);
        String sql =
                " SELECT" +
                        //If CityArea filter on Guide
                        " ( " +
                        "CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN " + PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname") +
                        //Else check if City filter on Guide
                        " ELSE " +
                        " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN " + PoiQueries.coalesceTwo("CITYTRANSLATION.zname", "city.zname") +
                        //Else guide name
                        " ELSE " + PoiQueries.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname") + " END " +
                        " end), " + PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname") +
                        " FROM ZPOI" +
                        "  left join zguide on zguide.zisselected=1 " +
                        SqlFragments.guideTranslationJoin(lang) +
                        //City - CityArea
                        SqlFragments.cityJoins("ZPOI.ZCITY", lang) +
                        SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang) +
                        " WHERE ZPOI.z_pk=" + poiId;
        try (Cursor cursor = c.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                only = cursor.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return only;
    }

    /**
     * Returns the SKU of the selected guide's city-type city, or the guide's own SKU when no such
     * city joins. Returns an empty string when no guide is selected or the query fails.
     */
    public static String getSelectedCityName(DatabaseAccess c) {
        String only = "";
        String sql = " SELECT "+
                PoiQueries.coalesceTwo("zcity.ZSKU","zguide.ZSKU")+//falls back to the guide SKU
                " FROM zguide" +
                " LEFT JOIN zregiontype ON zregiontype.zsku='city'" +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND "
                + "zregiontype.zidmtrip=zcity.zregiontype" +
                " WHERE zguide.zisselected=1 ";
        try (Cursor cursor = c.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                only = cursor.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return only;
    }

    /**
     * Instances are equal when their cityId values match; any other type, and null, is unequal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof CityQueries)
            return ((CityQueries) o).cityId == cityId;
        else return false;
    }

}
