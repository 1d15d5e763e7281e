package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;

import java.util.Calendar;

/**
 * Combines two roles: static helpers that each take the DatabaseAccess to query, and mutable
 * public fields that make an instance a comparable category entry; the static helpers never read
 * or write those fields.
 */
public final class CategoryQueries {
    public int categoryId;
    public String categoryName;
    /**
     * Only categoryId, categoryName and selectedState take part in equals and hashCode; this and
     * the other numeric fields never affect equality.
     */
    public double windowDays = 30.0;
    public int maxResults = 0x64;
    public int selectedState = -2;
    public double minimumValue = 0.0;
    public double scale = 1.0;
    public double sortWeight;
    public double ratio;

    /**
     * Looks up one category by its zidmtrip and returns its untranslated ZNAME; try-with-resources
     * closes the cursor, and an empty string comes back when the cursor is null, has no row, or
     * the query throws.
     */
    public static String getCategoryName(int idmTrip, DatabaseAccess db) {
        try (Cursor c = db.queryFirst("ZCATEGORY", new String[]{"ZCATEGORY.ZNAME"}, " ZCATEGORY.zidmtrip=" + idmTrip, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return "";
    }

    /**
     * Returns distinct category rows (_id, id and translated-or-base name) for categories holding
     * a visible POI in the selected guide, where the argument is matched against zsubject.zidmtrip
     * rather than a category id. The cursor has no ORDER BY, must be closed by the caller, and is
     * null on error.
     */
    public static Cursor getShowCatPoiCursor(int categoryId, DatabaseAccess dbAccess) {
        try {
            String locale = AppSettings.getLanguageCode(dbAccess.context);
            // End dates are compared in epoch seconds, so the start of today in milliseconds is
            // divided by 1000; e.g. 1,700,000,000,000 ms becomes 1,700,000,000 s, and hours ending
            // before that value exclude the POI.
            long todayMillis = DateUtil.startOfDayDate(Calendar.getInstance().getTime()).getTime();
            long todayEpoch = todayMillis / 1000;
            // zguide is joined on its selected flag rather than on a key, so each POI row pairs
            // with the selected guide; the city test in the selection then ties POIs to that
            // guide.
            String tables = " left join zguide on zguide.zisselected=1  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", locale) +
                    " LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip" +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip" +
                    SqlFragments.pictureJoins(locale) +
                    " LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   " +
                    SqlFragments.cityJoin("ZPOI.zcity") +
                    SqlFragments.cityAreaRegionJoin("ZPOI.ZCITYAREA");

            // POIs without a city (zcity below 1 or NULL) pass the guide test. The coalesce keeps
            // only POIs whose first available picture file name, taken from the four picture joins
            // in order, is non-empty. The CASE restricts to main areas or main cities only when
            // the guide sets that flag, with the area flag checked first.
            String selection = "  (zguide.zidmtrip = city.zguide  or  zpoi.zcity<1  or zpoi.zcity is null )" +
                    "    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    "  AND (ZOPERATIONHOURS.zendDate >=" + todayEpoch + " OR ZOPERATIONHOURS.zendDate is null) " +
                    "AND zsubject.zidmtrip=" + categoryId + " AND " +
                    PoiQueries.coalesceList("PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename") +
                    " != ''  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ";
            String[] columns = {
                    "zcategory.zidmtrip AS _id",
                    "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
                    PoiQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME"
            };
            // Distinct over the three category columns collapses the many POI rows of one category
            // into a single row.
            return dbAccess.queryDistinct("ZPOI", tables, columns, selection, null, null, true);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Counts active, visible, not-ended POIs in the selected guide's cities that have both the
     * given subject and the given category, and returns true when there are at least two. Zero or
     * one match, a missing row or an error all yield false. Unlike the two subject checks below,
     * no area or city filter is applied.
     */
    public static boolean hasMultiplePoisInCategory(int selectedIdmTrip, int categoryId, DatabaseAccess dbAccess) {
        Cursor cursor = null;
        try {
            long nowEpochSeconds = DateUtil.startOfDayDate(Calendar.getInstance().getTime()).getTime() / 1000;
            cursor = dbAccess.rawQuery(" SELECT count(*) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(dbAccess.context)) +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip WHERE" +
                    "  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1" +
                    " AND ZPOI.zsubject=" + selectedIdmTrip + " AND ZPOI.ZCATEGORY =" + categoryId + " AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    "  AND (ZOPERATIONHOURS.zendDate >=" + nowEpochSeconds + " OR ZOPERATIONHOURS.zendDate is null)", null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 1;
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            // closeCursor runs on every path, including the return from inside the try.
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Counts distinct categories among the subject's active, visible, not-ended POIs in the
     * selected guide after the area/city CASE, and returns true when the POIs span two or more;
     * e.g. categories 4, 4 and 9 give 2 and true. count(distinct) skips a NULL category, and
     * errors or empty results give false.
     */
    public static boolean hasMultiplePoisInSubject(int selectedIdmTrip, DatabaseAccess dbAccess) {
        Cursor cursor = null;
        try {
            long nowEpochSeconds = DateUtil.startOfDayDate(Calendar.getInstance().getTime()).getTime() / 1000;
            cursor = dbAccess.rawQuery(" SELECT count(distinct(ZPOI.zcategory)) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", AppSettings.getLanguageCode(dbAccess.context)) +
                    " WHERE zguide.zisselected=1" +
                    " AND ZPOI.ZISACTIVE=1 AND zpoi.zsubject=" + selectedIdmTrip + " AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    " AND (ZOPERATIONHOURS.zendDate >=" + nowEpochSeconds + " OR ZOPERATIONHOURS.zendDate is null) AND" +
                    " ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)" +
                    "  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) " +
                    " else 1==1  END  END) ", null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 1;
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Runs one aggregate over the subject's visible, not-ended POIs in the selected guide after
     * the area/city CASE, and returns {count, category name, category id} as Integer, String and
     * Integer. Without GROUP BY the aggregate yields one row. The count skips POIs with no
     * category row, and SQLite reads name and id from one of the counted rows, so they name the
     * category outright when the count is 1. The method returns null on error.
     */
    public static Object[] hasSinglePoiInSelectedGuideWithMultiplePoisInOtherSubjects(int selectedIdmTrip, DatabaseAccess dbAccess) {
        Cursor cursor = null;
        try {
            long nowEpochSeconds = DateUtil.startOfDayDate(Calendar.getInstance().getTime()).getTime() / 1000;
            cursor = dbAccess.rawQuery(" SELECT count( zcategory.zidmtrip )," +
                    "ZCATEGORY.ZNAME,ZCATEGORY.zidmtrip" +
                    " FROM zguide" +
                    "  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi" +
                    " on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", AppSettings.getLanguageCode(dbAccess.context)) +
                    " WHERE" +
                    "  zguide.zisselected  AND ZPOI.ZISACTIVE=1" +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + nowEpochSeconds + " OR ZOPERATIONHOURS.zendDate is null)" +
                    " AND ZPOI.zsubject=" + selectedIdmTrip +
                    " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ",
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                String name = cursor.getString(1);
                int idm = cursor.getInt(2);
                return new Object[]{count, name, idm};
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Builds a nested SQL CASE: the first condition applies when the guide's area-filter flag is
     * 1, the second when only the city-filter flag is 1, and the third otherwise. The text
     * references ZGUIDE, so the enclosing query must have that table and any aliases the
     * conditions use in scope; e.g. ("cityarea.zismain=1", "1=1", "1=1") restricts only guides
     * with the area flag.
     */
    public static String buildCityFilterCondition(String cityAreaCondition, String cityCondition, String otherCondition) {
        return " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                " THEN " + cityAreaCondition + "" +
                " ELSE CASE WHEN  ZGUIDE.ZHASCITYFILTER ==1 " +
                " THEN " + cityCondition + "" +
                " ELSE " + otherCondition +
                " END  END ";
    }

    /**
     * Returns true when, on the first city row of the selected guide, either the distinct tag
     * count or the distinct category count among the subject's active, visible POIs in that city
     * exceeds one. Both counts go through the area/city CASE, so each guide's flags pick which
     * correlated subquery runs.
     */
    public static boolean hasMultipleTagsForSelectedSubject(DatabaseAccess dbAccess, int selectedSubjectId) {
        Cursor cursor = null;
        try {
            String q = extraPoiFilter(false);
            // The area variant also requires the POI's area to be a child region of the outer
            // city. Each variant is correlated on the outer city alias and finds a tag either by
            // the POI's id or by its share id, in both cases only for model type 'poi'.
            String defaultTagsQuery = " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi " +
                    " LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +
                    " LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +
                    " left join zcity cityarea on cityarea.zparentregion=city.zidmtrip " +
                    " WHERE  zpoi.zcity=city.zidmtrip" +
                    " AND zpoi.zcityarea=cityarea.zidmtrip" +
                    " AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    "  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )";
            String tagsCountQuery = " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi " +
                    " LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +
                    " LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +
                    " WHERE  zpoi.zcity=city.zidmtrip " +
                    " AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    " " + q + " AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )";
            String subQuery = " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi " +
                    " LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +
                    " LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +
                    " WHERE  zpoi.zcity=city.zidmtrip " +
                    " AND zpoi.zsubject= ?  AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1" +
                    " " + q + " AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )";
            // Column 0 (tagcount_default) picks among the tag subqueries and column 1 (tagcount)
            // among the category subqueries. Each of the six subqueries holds one '?', and all six
            // are bound to the same subject id, so their positional order does not matter.
            String sqlAll = " SELECT" + buildCityFilterCondition(defaultTagsQuery, subQuery, tagsCountQuery) + " as tagcount_default  ,"
                    + buildCityFilterCondition(
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount " +
                            " FROM zpoi " +
                            " left join zcity cityarea on cityarea.zparentregion=city.zidmtrip " +
                            " where  zpoi.zcity=city.zidmtrip " +
                            " AND cityarea.zidmtrip=zpoi.zcityarea " +
                            " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND zpoi.zsubject= ? " + q + " ) ",
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount " +
                            " FROM zpoi " +
                            " where  zpoi.zcity=city.zidmtrip " +
                            " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject= ? " +
                            " ) ",
                    " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount " +
                            " FROM zpoi " +
                            " where  zpoi.zcity=city.zidmtrip " +
                            " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject= ? " +
                            q + " ) "
            ) + " as tagcount "
                    + " FROM zguide " +
                    " left join zcity city on city.zguide=zguide.zidmtrip " +
                    " where zguide.zisselected=1";
            cursor = dbAccess.rawQuery(sqlAll, new String[]{
                    String.valueOf(selectedSubjectId), String.valueOf(selectedSubjectId), String.valueOf(selectedSubjectId),
                    String.valueOf(selectedSubjectId), String.valueOf(selectedSubjectId), String.valueOf(selectedSubjectId)});
            if (cursor != null && cursor.moveToFirst()) {
                int tagcount = cursor.getInt(1);
                int tagcount_default = cursor.getInt(0);
                // Either count above one is enough; e.g. 1 tag but 3 categories returns true,
                // while 1 and 1 falls through to false.
                if (tagcount > 1 || tagcount_default > 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Yields a ZCATEGORY_ZNAME column that is empty for a category whose base name matches 'not
     * classified' (SQLite LIKE ignores ASCII case), and otherwise holds the translated name,
     * falling back to the base name. The enclosing query must join ZCATEGORY and
     * CATEGORYTRANSLATION.
     */
    public static String selectCategoryNameSql() {
        return " CASE WHEN ZCATEGORY.zname like 'not classified'" +
                "  THEN ''" +
                " ELSE" +
                " ( " + PoiQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END" +
                "  as ZCATEGORY_ZNAME";
    }

    /**
     * Walks from each subject through its configuration items to the guides using that
     * configuration, then to their cities and areas and to that subject's POIs in those cities. It
     * lists distinct categories with their selection flag and subject, keeping rows only for the
     * selected guide and for active, visible POIs. Rows are sorted by display name, and the result
     * is null on error.
     */
    private static Cursor queryCategoriesViaJoins(int selectedSubjectId, DatabaseAccess dbAccess) {
        try {
            String locale = AppSettings.getLanguageCode(dbAccess.context);
            String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", locale);
            String[] projection = {
                    "zcategory.zidmtrip AS _id",
                    "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
                    PoiQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME",
                    " zcategory.ZISSELECTED as ZCATEGORY_ZISSELECTED",
                    " zcategory.zsubject as ZSUBJECT_ZIDMTRIP"
            };
            // The CASE restricts to main areas only for guides with the area flag; the city branch
            // and the default both reduce to 1=1.
            String selection = "zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + buildCityFilterCondition("cityarea.zismain=1", "1=1", "1=1")
                    + SqlFragments.filterClause(selectedSubjectId, "zsubject.zidmtrip");
            String[] selectionArgs = null;
            String orderBy = "ZCATEGORY_ZNAME asc ";
            boolean distinct = true;
            return dbAccess.queryDistinct("zsubject", tables, projection, selection, selectionArgs, orderBy, distinct);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Returns the configuration-based cursor when it has rows or is null; only an empty, non-null
     * cursor leads to the second query, and that cursor is closed first so it is not left open.
     * The caller closes whichever cursor is returned.
     */
    public static Cursor getCategoriesForCatList(int selectedSubjectId, DatabaseAccess dbAccess) {
        try {
            Cursor categoryCursor = queryCategoriesViaJoins(selectedSubjectId, dbAccess);
            if (categoryCursor == null || categoryCursor.getCount() > 0) {
                return categoryCursor;
            }

            // Nothing found through the subject configuration: list the categories directly
            CommonUtils.closeCursor(categoryCursor);

            String locale = AppSettings.getLanguageCode(dbAccess.context);
            // The fallback starts from zcategory itself, so a category is not required to have a
            // POI. Group by zidmtrip keeps one row per category even though the guide, city, area
            // and POI joins multiply rows, and ids of 0 or below are excluded. Unlike the first
            // query, it has no ZCATEGORY_ZISSELECTED column.
            String sql = "SELECT zcategory.zidmtrip AS _id  , zcategory.zidmtrip as ZCATEGORY_ZIDMTRIP , " +
                    PoiQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME , zcategory.zsubject as ZSUBJECT_ZIDMTRIP" +
                    " FROM zcategory" +
                    " left join zguide on zguide.zisselected=1  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip " +
                    SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") +
                    SqlFragments.categoryTranslationJoin("zcategory.zidmtrip", locale) +
                    " WHERE zcategory.zidmtrip>0 " +
                    " AND " + buildCityFilterCondition("cityarea.zismain=1", "1=1", "1=1") +
                    SqlFragments.filterClause(selectedSubjectId, "zsubject.zidmtrip") +
                    " group by zcategory.zidmtrip  order by ZCATEGORY_ZNAME asc ";

            return dbAccess.rawQuery(sql, null);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Lists categories marked ZIS_IN_GENIUS in the selected guide's subject configuration that
     * have at least one active, visible POI in one of the guide's cities, sorted by display name;
     * no subject argument is taken. The result is null on error, and the caller closes the cursor.
     */
    public static Cursor getGeniusCategoriesForSelectedSubject(DatabaseAccess dbAccess) {
        try {
            // The correlated subquery returns the z_pk of one matching POI or NULL, and NULL > 0
            // is not true, so categories without a qualifying POI drop out.
            String query = " SELECT ( " +
                    PoiQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) AS ZCATEGORY_ZNAME ," +
                    "zcategory.zidmtrip AS _id ," +
                    "zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP " +
                    " FROM zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF " +
                    " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZSUBJECTCONFCATEGORYITEM.zcategory " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    SqlFragments.categoryTranslationJoin("zcategory.zidmtrip", AppSettings.getLanguageCode(dbAccess.context)) +
                    " WHERE  zguide.zisselected=1 " +
                    " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 " +
                    " AND ( select ZPOI.z_pk FROM ZPOI WHERE zpoi.zcity=city.zidmtrip AND ZPOI.ZCATEGORY =ZCATEGORY.ZIDMTRIP " +
                    "AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1) >0 " +
                    " ORDER BY ZCATEGORY_ZNAME asc ";
            return dbAccess.rawQuery(query, null);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Writes isSelected only to this subject's categories whose flag differs, so rows already at
     * the target are skipped, and rows with a NULL flag fail the != test and stay untouched. A
     * subject id of 0 or below does nothing.
     */
    public static void markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(int subjectId, int isSelected, DatabaseAccess dbAccess) {
        if (subjectId <= 0) return;
        try {
            ContentValues values = new ContentValues();
            values.put("ZISSELECTED", isSelected);
            String where = "zsubject=" + subjectId + " and " + "ZISSELECTED" + "!=" + isSelected;
            dbAccess.update("zcategory", where, values);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Writes 1 or 0 to the single category whose zidmtrip equals idmTrip, with no subject scoping;
     * an id with no row updates nothing.
     */
    public static void changeSelectedStatusForCategory(boolean isSelected, int idmTrip, DatabaseAccess dbAccess) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZISSELECTED", isSelected ? 1 : 0);
            String where = "zidmtrip" + "=" + idmTrip;
            dbAccess.update("zcategory", where, values);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Toggles a whole subject: if all its categories are selected, all are set to 0, otherwise all
     * are set to 1; e.g. one unselected category among five turns all five on. An id of 0 or below
     * reads as fully selected, but the write then returns at once.
     */
    public static void markSubjectAsSelectedOrUnselected(int subjectId, DatabaseAccess dbAccess) {
        boolean currentlyFullySelected = isSubjectFullySelectedInGuide(subjectId, dbAccess);
        markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(subjectId, !currentlyFullySelected ? 1 : 0, dbAccess);
    }

    /**
     * Searches for one category of the subject whose ZISSELECTED is not 1, and reports fully
     * selected when none is found, when the found id is 0 or below, or when the query fails. Ids
     * of 0 or below return true without querying, and a NULL flag does not match != 1, so such a
     * category never counts as unselected.
     */
    public static boolean isSubjectFullySelectedInGuide(int selectedSubject, DatabaseAccess dbAccess) {
        if (selectedSubject <= 0) return true;
        Cursor cursor = null;
        try {
            String query = "select ZCATEGORY.zidmtrip from ZCATEGORY  where  ZISSELECTED!=1  and zsubject=" + selectedSubject + " limit 1";
            cursor = dbAccess.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) <= 0;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return true;
    }

    /**
     * Flips every category of subjects in the selected guide's configuration: when
     * shouldAllSubjectsBeSelected returns true, all are set to 0, otherwise all to 1, writing only
     * rows whose flag differs.
     */
    public static void updateAllSubjectsSelection(DatabaseAccess dbAccess) {
        int isSelected = !shouldAllSubjectsBeSelected(dbAccess) ? 1 : 0;
        try {
            ContentValues values = new ContentValues();
            values.put("ZISSELECTED", isSelected);
            // The subquery's WHERE tests only ZGUIDE.ZISSELECTED = 1, and group by yields one id
            // per subject reached through the guide's configuration.
            String where = " ZISSELECTED!=" + isSelected
                    + " and zsubject in (  SELECT           zsubject.zidmtrip    FROM zguide         LEFT JOIN         ztrip ON ztrip.zismain = 1         LEFT JOIN         ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF = ZGUIDE.ZSUBJECTCONF         LEFT JOIN         zsubject ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject         LEFT JOIN         ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT = zsubject.zidmtrip         LEFT JOIN         ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZPERIODTYPESUBJECT.ZPERIODTYpe   WHERE  ZGUIDE.ZISSELECTED = 1   group by zsubject.zidmtrip )";
            dbAccess.update("zcategory", where, values);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Returns false when the first row holds an id above 0, that is, a subject of the selected
     * guide linked to the main trip's current period and active with at least one active, visible
     * POI in a guide city, which owns a category whose flag is not 1. A NULL cursor, no row or an
     * error gives true.
     */
    public static boolean shouldAllSubjectsBeSelected(DatabaseAccess dbAccess) {
        // ZPERIODTYPE.zidmtrip = ztrip.zcurrentperiod turns the period left joins into a filter,
        // so only subjects tied to the current period of the trip with zismain = 1 are checked.
        String query = " SELECT          ZSUBJECT.zidmtrip   FROM zguide        LEFT JOIN        ztrip ON ztrip.zismain = 1        LEFT JOIN        ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF = ZGUIDE.ZSUBJECTCONF        LEFT JOIN        zsubject ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        LEFT JOIN        ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT = zsubject.zidmtrip        LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZPERIODTYPESUBJECT.ZPERIODTYpe    left join ZCATEGORY on ZCATEGORY .zsubject=zsubject.zidmtrip  WHERE ZGUIDE.ZISSELECTED = 1 and ZCATEGORY.ZISSELECTED!=1     AND   ZPERIODTYPE.zidmtrip = ztrip.zcurrentperiod       AND   (            SELECT zpoi.z_pk              FROM zpoi                   LEFT JOIN                   zcity ON zcity.zidmtrip = zpoi.zcity             WHERE zsubject.zisactive = 1 AND                    zcity.zguide = zguide.zidmtrip AND                    ZPOI.zsubject = zsubject.zidmtrip AND                    ZPOI.zisactive = 1 AND                    ifnull(zpoi.ZHIDDEN, 0) != 1             LIMIT 1        ) >      0   ";
        try (Cursor cursor = dbAccess.rawQuery(query, null)) {
            // true unless some subject of the selected guide still has an unselected category
            boolean allCategoriesSelected = true;
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                allCategoriesSelected = false;
            }
            return allCategoriesSelected;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return true;
        }
    }

    /**
     * Two entries are equal when ids and selectedState match and names match ignoring case; the
     * numeric fields are not compared. Against any other type it falls back to Object.equals,
     * which compares identity.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof CategoryQueries) {
            CategoryQueries other = (CategoryQueries) obj;
            if ((categoryId == other.categoryId) && categoryName.equalsIgnoreCase(other.categoryName)
                    && (selectedState == other.selectedState))
                equal = true;
            return equal;
        }
        return super.equals(obj);
    }

    /**
     * Hashes the same three values equals compares, folding case so names differing only in case
     * hash alike. For example, with id 2, name "Ab" or "aB" and state -2: nameHash = 31*97+98 =
     * 3105, and the result is 31*(62+3105)-2 = 98175. A null name contributes 0.
     */
    @Override
    public final int hashCode() {
        int nameHash = 0;
        if (categoryName != null) {
            // Folds each character the same way equalsIgnoreCase compares them.
            for (int i = 0; i < categoryName.length(); i++) {
                nameHash = 31 * nameHash + Character.toLowerCase(Character.toUpperCase(categoryName.charAt(i)));
            }
        }
        return 31 * (31 * categoryId + nameHash) + selectedState;
    }

    // Additional POI filter clause for the tag/category count queries; currently always empty.
    public static String extraPoiFilter(boolean enabled) {
        // The flag argument is not consulted, so true and false give the same text.
        return "";
    }

}
