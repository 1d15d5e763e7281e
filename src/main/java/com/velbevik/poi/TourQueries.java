/*
 * Reads and writes the selection flag (ZISSELECTED) of tags linked to POIs through SQLite queries
 * run on a DatabaseAccess. There are three scopes: tour subjects, a subject's own POIs, and POIs
 * related to a given POI. buildTagQuery makes either a one-row query that finds an unselected tag
 * or a count comparison. isAllTagsSelected runs the one-row form, and updateTagSelection uses that
 * answer to pick the new flag before it rewrites the ztag rows that an IN subquery of the same
 * scope selects. queryTagList lists tour tags with translated names, hasMultipleTags counts its
 * rows, and getVisitTitle reads one column for the main trip's current day. All members are static
 * and share no state; getVisitTitle, updateTagSelection, isAllTagsSelected and hasMultipleTags log
 * exceptions and return null, false or true, or change nothing, rather than throw.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

/**
 * Tag-related SQL queries:
 * - Tag toggle logic (tour, non-tour, related POI)
 * - Current-day visit lookup
 * - Multi-tag detection
 */
public final class TourQueries {

    /**
     * Returns the first selected column for the main trip's current-day visit of the given POI.
     */
    public static String getVisitTitle(int poiIdShare, DatabaseAccess databaseAccess) {
        // Any failure in building or running the query lands in the catch below, so the caller
        // gets null and never an exception.
        try {
            // Keeps only the trip flagged main (zismain=1) and its visit whose day number equals
            // the trip's current day, then narrows to the POI by its share id. The int is written
            // into the SQL text, so no bind arguments are needed.
            String sql = " select  "
                    + TripVisitDao.tagsSubquery(AppSettings.getLanguageCode(databaseAccess.context))
                    + " from ztrip  left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  "
                    + "left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip  "
                    + "left join zguide on zguide.zguidetype ='app'   where  ztrip.zismain=1  "
                    + "AND zvisit.zdaynumber = ztrip.ZCURRENTDAYNUMBER  "
                    + "and zvisit.zpoiidshare = " + poiIdShare;

            // try-with-resources closes the cursor even when the method returns from inside the
            // block.
            try (Cursor visitCur = databaseAccess.rawQuery(sql, null)) {
                if (visitCur != null && visitCur.moveToFirst()) {
                    // Only the first row's column 0 is read; further rows for the same POI and day
                    // are ignored.
                    return visitCur.getString(0);
                }
            }
        } catch (Exception e) {
            // Logged, not rethrown; control falls through to the null result.
            ExceptionReporter.logException(e, false);
        }

        // Null means no matching visit on the current day, a null cursor, or an error.
        return null;
    }

    /* ========================================================================
       Tag Toggle Logic
       ======================================================================== */

    /**
     * Toggles tag selection based on the current state.
     *
     * @param isSelectedIn IF null, toggles automatically based on current state.
     *                     IF provided, applies the given value.
     */
    public static void updateTagSelection(final int mCurrentSubject, final boolean isTour,
                                          final int mCurrentPoiNumber, DatabaseAccess databaseAccess, final Boolean isSelectedIn) {
        // Failures anywhere below are caught at the end, so a failed toggle leaves the caller
        // without any error signal.
        try {
            ContentValues args = new ContentValues();
            boolean targetIsSelected;

            // An explicit value wins. Passing Boolean.TRUE selects every matching tag whatever
            // their current state.
            if (isSelectedIn != null) {
                targetIsSelected = isSelectedIn;
            } else {
                // Uses the same three parameters as the update below, so the decision and the
                // update see the same tag scope. Example: one unselected tag exists, so
                // allTagsSelected is false and the target is 1, which selects all of them; with
                // none unselected the target is 0 and all are cleared.
                boolean allTagsSelected = isAllTagsSelected(mCurrentSubject, isTour, mCurrentPoiNumber, databaseAccess);
                targetIsSelected = !allTagsSelected;
            }

            // Stored as the integer 1 or 0, the same values the SQL filters compare against.
            args.put("ZISSELECTED", targetIsSelected ? 1 : 0);

            String whereClause;
            String[] whereArgs = null;

            // A positive POI number takes precedence, and then mCurrentSubject is ignored. Else
            // isTour picks the tour tags, the same ones that the automatic toggle decision above
            // reads.
            if (mCurrentPoiNumber > 0) {
                // Related-POI scope: tags of active, non-hidden POIs whose relation row points to
                // mCurrentPoiNumber and whose zmodeltag join carries tag 202, limited to tags
                // allowed by the selected guide's tag configuration. The ZISSELECTED != target
                // filter leaves rows already at the target out of the update. GROUP BY yields each
                // tag id once, whether it came through the model-id link or the share-id link.
                whereClause = "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject        LEFT JOIN        "
                        + "ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        LEFT JOIN        "
                        + "zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf        LEFT JOIN       "
                        + "ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN       "
                        + "zpoi ON zpoi.zcity = city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip   "
                        + "LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare "
                        + " ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         "
                        + "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                "
                        + "MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       "
                        + "zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       "
                        + "MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf "
                        + "AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         "
                        + "ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       "
                        + "ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      "
                        + "MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE  zguide.zisselected = 1   "
                        + "AND TAGTO. ZISSELECTED != " + (targetIsSelected ? 1 : 0)
                        + "     AND  ZTAGCONFITEM.ztag > 0    AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         "
                        + "AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       "
                        + "AND   ifnull(zpoi.ZHIDDEN, 0) != 1    "
                        + "AND ZPOIRELATION.ztopoi =" + mCurrentPoiNumber
                        + " AND zmodeltag.ztag =202 GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)";
            } else if (isTour) {
                // The tags of the pass tours that lead to the subject's POIs, as buildTagQuery's
                // tour branch finds them, all of them and not only the first.
                whereClause = "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip FROM zsubject  "
                        + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                        + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                        + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  "
                        + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION "
                        + "ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN "
                        + "zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  "
                        + "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "
                        + "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                        + " WHERE  zsubject.ztype='tour' AND TAGTO.ZISSELECTED != ? "
                        + "AND zsubject.zisactive=1 "
                        + "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 "
                        + "AND ifnull(zpoi.ZHIDDEN,0) !=1  "
                        + "AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' "
                        + "WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  "
                        + "(zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) "
                        + "AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=? "
                        + "AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  ) )";
                // Order must match the two ? marks in the clause: first the flag compared with
                // TAGTO.ZISSELECTED, then the subject compared with TOPOIRELATION.zsubject.
                whereArgs = new String[]{targetIsSelected ? "1" : "0", String.valueOf(mCurrentSubject)};
            } else {
                // Subject scope: tags of active, non-hidden POIs of mCurrentSubject in cities of
                // selected guides, reached through either the model-id or the share-id link, and
                // kept only when ZTAGCONFITEM lists them for the guide. As in the other branches,
                // tags already at the target value are excluded.
                whereClause = "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       "
                        + "ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       "
                        + "zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       "
                        + "ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       "
                        + "zpoi ON zpoi.zcity = city.zidmtrip       LEFT JOIN       "
                        + "zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                "
                        + "MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       "
                        + "zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       "
                        + "MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf "
                        + "AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         "
                        + "ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       "
                        + "ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      "
                        + "MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   "
                        + "AND TAGTO. ZISSELECTED != " + (targetIsSelected ? 1 : 0)
                        + "     AND  ZTAGCONFITEM.ztag > 0        AND  TAGTO.zidmtrip > 0        "
                        + "AND zsubject.zidmtrip = " + mCurrentSubject
                        + "         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1        "
                        + "AND  ifnull(zpoi.ZHIDDEN, 0) != 1         AND (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  "
                        + "GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)";
            }

            // The whole selection is the IN subquery built above. The tour one takes its values as
            // bind arguments; the others have the integers concatenated into them.
            databaseAccess.updateRows("ztag", whereClause, args, whereArgs);

        } catch (Exception ex) {
            // Logged and swallowed; the caller cannot tell a failed update from a successful one.
            ExceptionReporter.logException(ex, false);
        }
    }

    /* ========================================================================
       Check if all tags are selected
       ======================================================================== */

    /**
     * Returns true if the query finds no unselected tag, if it returns no row, or if it fails.
     * Builds the appropriate query based on context (tour, non-tour, related POI).
     */
    public static boolean isAllTagsSelected(final int currentSubject, final boolean isTour,
                                            final int currentPoiNumber, DatabaseAccess databaseAccess) {
        // Passes detectAllSelected=false, so every branch returns the "limit 1" query whose column
        // 0 is the id of one unselected tag. The cursor is closed by try-with-resources.
        try (Cursor catAllCu = databaseAccess.rawQuery(buildTagQuery(currentSubject, isTour, currentPoiNumber, false), null)) {
            // No cursor, no row, or a non-positive value all count as "nothing unselected".
            // Example: tag 17 is the only unselected tag, so the row holds 17, the test fails, and
            // the method reaches false.
            if (catAllCu == null || !catAllCu.moveToFirst() || catAllCu.getInt(0) <= 0) {
                return true;
            }
        } catch (Exception ex) {
            // An error is treated as "all selected". updateTagSelection therefore picks 0 in that
            // case.
            ExceptionReporter.logException(ex, false);
            return true;
        }

        // Reached only when a row holds a positive tag id, meaning at least one tag in scope is
        // still unselected.
        return false;
    }

    /* ========================================================================
       Query Builder
       ======================================================================== */

    public static String buildTagQuery(final int currentSubject, final boolean isTour,
                                       final int currentPoiNumber, boolean detectAllSelected) {
        // Returns one of two query shapes. With detectAllSelected false it returns a one-row query
        // whose column 0 is an unselected tag's id, or no row at all. With true it returns a
        // single 0/1 value that is 1 when the counted tags are not all selected. A positive POI
        // number takes this branch first and ignores both isTour and detectAllSelected, always
        // giving the one-row form.
        if (currentPoiNumber > 0) {
            // Tags of POIs related to the given POI
            String catAllQuery = "  SELECT TAGTO.zidmtrip "
                    + "  FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       "
                    + "zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       "
                    + "LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip "
                    + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  "
                    + "LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare "
                    + " ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         "
                    + "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                "
                    + "MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       "
                    + "zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       "
                    + "MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf "
                    + "AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         "
                    + "ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       "
                    + "ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      "
                    + "MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   "
                    + "AND TAGTO. ZISSELECTED != 1  AND    TAGTO.zidmtrip>0       "
                    + "AND  ZTAGCONFITEM.ztag > 0         "
                    + "AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       "
                    + "AND   ifnull(zpoi.ZHIDDEN, 0) != 1    "
                    + "AND ZPOIRELATION.ztopoi =" + currentPoiNumber + " AND zmodeltag.ztag =202 "
                    + "limit 1 ";
            // No trailing "limit 1" is added here because the text above already ends with it.
            return catAllQuery;
        } else if (isTour) {
            // Tour context
            if (detectAllSelected) {
                // Compares the count of all tags with the count of selected ones
                String catAllQuery =" SELECT  count(TAGTO.zidmtrip)  FROM zsubject  "
                        + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                        + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                        + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  "
                        + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION "
                        + "ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN "
                        + "zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  "
                        + "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip "
                        + " WHERE  zsubject.ztype='tour' %s"
                        + "  AND zsubject.zisactive=1 "
                        + "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 "
                        + "AND ifnull(zpoi.ZHIDDEN,0) !=1  "
                        + "AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' "
                        + "WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  "
                        + "(zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) "
                        + "AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + currentSubject + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";

                // Same tour query as the one above, but it reaches tags only through the share-id
                // link. Each half holds one %s placeholder right after the tour filter, where
                // buildCountComparison inserts its WHERE fragment.
                String catAllQueryIdShare = " SELECT  count(TAGTO.zidmtrip)  FROM zsubject  "
                        + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                        + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                        + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  "
                        + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION "
                        + "ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN "
                        + "zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "
                        + "LEFT JOIN ztag TAGTO ON MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                        + " WHERE  zsubject.ztype='tour' %s"
                        + "  AND zsubject.zisactive=1 "
                        + "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 "
                        + "AND ifnull(zpoi.ZHIDDEN,0) !=1  "
                        + "AND (MODELTAGTOIDSHARE.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' "
                        + "WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  "
                        + "(zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) "
                        + "AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + currentSubject + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";

                // The halves are joined as "(A)+(B)", giving a text with exactly two %s, one per
                // half. A tag linked both by model id and by share id is counted once in each
                // half, and the sum compares totals, not distinct tags.
                return buildCountComparison("(" + catAllQuery + ")+(" + catAllQueryIdShare + ")");
            }else {
                // One-row tour form: both tag links are joined with OR, and ZISSELECTED != 1 keeps
                // only unselected tags. It also drops rows with no tag, since a NULL flag fails
                // that comparison.
                String catAllQuery = " SELECT  TAGTO.zidmtrip "
                        + "FROM zsubject  "
                        + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                        + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                        + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  "
                        + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION "
                        + "ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN "
                        + "zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  "
                        + "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "
                        + "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                        + " WHERE  zsubject.ztype='tour'"
                        + " AND TAGTO.ZISSELECTED != 1 "
                        + "AND zsubject.zisactive=1 "
                        + "AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 "
                        + "AND ifnull(zpoi.ZHIDDEN,0) !=1  "
                        + "AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' "
                        + "WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  "
                        + "(zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) "
                        + "AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + currentSubject + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";
                // One row is enough for isAllTagsSelected, which only asks whether any unselected
                // tag exists.
                return catAllQuery + " limit 1 ";
            }

        } else {
            // Non-tour context
            if (detectAllSelected) {
                // Compares the count of all tags with the count of selected ones
                String catAllQueryZcategoryTag = "  SELECT count(TAGTO.zidmtrip) "
                        + "FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = "
                        + "ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zisselected = 1 "
                        + "AND zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN "
                        + "ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN   "
                        + "zpoi ON zpoi.zcity = city.zidmtrip  AND     zpoi.zsubject = zsubject.zidmtrip AND      "
                        + "ZPOI.ZISACTIVE = 1 AND          ifnull(zpoi.ZHIDDEN, 0) != 1        LEFT JOIN       "
                        + "zmodeltag MODELTAGTO ON MODELTAGTO.ztag > 0 AND MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                "
                        + "MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf "
                        + "AND ZTAGCONFITEM.ztag > 0 AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag        LEFT JOIN       "
                        + "ztag TAGTO ON %s TAGTO.zidmtrip > 0 AND MODELTAGTO.ztag = TAGTO.zidmtrip          "
                        + "WHERE         zsubject.zidmtrip = " + currentSubject;

                // Here the POI, tag-config and tag filters sit in LEFT JOIN ON clauses rather than
                // in WHERE. A row failing them keeps a NULL TAGTO.zidmtrip, which count() skips.
                // The %s sits inside the ztag ON clause, before "TAGTO.zidmtrip > 0", so a flag
                // filter placed there makes unselected tags NULL and uncounted.
                String catAllQueryZcategoryTagIdShare = "  SELECT count(TAGTO.zidmtrip) "
                        + "FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = "
                        + "ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zisselected = 1 "
                        + "AND zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN "
                        + "ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN   "
                        + "zpoi ON zpoi.zcity = city.zidmtrip  AND     zpoi.zsubject = zsubject.zidmtrip AND      "
                        + "ZPOI.ZISACTIVE = 1 AND          ifnull(zpoi.ZHIDDEN, 0) != 1        LEFT JOIN       "
                        + "zmodeltag MODELTAGTOIDSHARE ON   MODELTAGTOIDSHARE.ztag>0 AND MODELTAGTOIDSHARE.ZMODELIDSHARE>0 AND MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       "
                        + "MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf "
                        + "AND  ZTAGCONFITEM.ztag > 0 AND                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag         "
                        + "LEFT JOIN       ztag TAGTO ON %s TAGTO.zidmtrip > 0 AND MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         "
                        + "WHERE                   zsubject.zidmtrip = " + currentSubject;

                // Uses the Pair builder because its fragment must end with AND to fit before the
                // ON condition that follows the placeholder.
                return buildCountComparisonPair("(" + catAllQueryZcategoryTag + ")+(" + catAllQueryZcategoryTagIdShare + ")");
            } else {
                // One-row subject form, matching the scope of updateTagSelection's non-tour IN
                // subquery but without the tag-config GROUP BY. It keeps the first unselected tag.
                String catAllQuery =
                        "  SELECT TAGTO.zidmtrip "
                                + "FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = "
                                + "ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf "
                                + "      LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN zpoi ON zpoi.zcity = city.zidmtrip       "
                                + "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                "
                                + "MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE "
                                + "= zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       "
                                + "ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag "
                                + "OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       "
                                + "ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip "
                                + "        WHERE zguide.zisselected = 1   AND TAGTO.ZISSELECTED != 1     "
                                + "AND  ZTAGCONFITEM.ztag > 0  AND TAGTO.zidmtrip > 0  AND zsubject.zidmtrip = " + currentSubject + " AND zpoi.zsubject = zsubject.zidmtrip  AND  ZPOI.ZISACTIVE = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  "
                                + "AND  (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag) ";
                // "limit 1" stops at the first unselected tag found.
                return catAllQuery + " limit 1 ";
            }
        }
    }

    /**
     * The nested text must contain exactly two %s placeholders and no other % sign, or
     * String.format will misread it.
     */
    private static String buildCountComparison(String nestedQuery) {
        // Formats the same text twice: with empty strings it gives the total count, and with the
        // WHERE fragment it counts only tags whose flag is 1 (the value named COUNT_UNSELECTED).
        // The outer select returns 1 when the two differ. Example: 4+2=6 in total and 4+2=6
        // selected gives 0, all selected; 5 selected gives 1.
        String catAllQuery = "select  COUNT_ALL!=COUNT_UNSELECTED  "
                + "from  (            select    (    "
                + String.format(nestedQuery,"","")
                +" )  as COUNT_ALL  ,    (    "
                + String.format(nestedQuery,"AND TAGTO.ZISSELECTED  = 1","AND TAGTO.ZISSELECTED  = 1")
                + ") as COUNT_UNSELECTED ) ";
        // Always one row with one column, since both counts are scalar subqueries.
        return catAllQuery;
    }

    /**
     * Same comparison as buildCountComparison, for texts whose placeholders sit in a JOIN ON
     * clause rather than in WHERE.
     */
    private static String buildCountComparisonPair(String nestedQuery) {
        // The fragment ends with AND so it can prefix the existing ON condition. Example: "ON %s
        // TAGTO.zidmtrip > 0" becomes "ON TAGTO.ZISSELECTED = 1 AND TAGTO.zidmtrip > 0".
        String catAllQuery = "select  COUNT_ALL!=COUNT_UNSELECTED  "
                + "from  (            select    (    "
                + String.format(nestedQuery,"","")
                +" )  as COUNT_ALL  ,    (    "
                + String.format(nestedQuery," TAGTO.ZISSELECTED  = 1 AND "," TAGTO.ZISSELECTED  = 1 AND")
                + ") as COUNT_UNSELECTED ) ";
        // Returns 1 when some counted tag is unselected and 0 otherwise, including when both
        // counts are zero.
        return catAllQuery;
    }

    /* ========================================================================
       Multi-tag detection
       ======================================================================== */

    /**
     * Returns true if the tag list query yields more than one tag (category).
     */
    public static boolean hasMultipleTags(int currentPoiNumber, DatabaseAccess databaseAccess) {
        // try-with-resources closes the cursor that queryTagList hands over.
        try (Cursor subCursor = queryTagList(currentPoiNumber, databaseAccess)) {
            // queryTagList groups by tag id, so each row is one distinct tag: two rows return
            // true, one or zero return false, and a null cursor returns false.
            return subCursor != null && subCursor.getCount() > 1;
        } catch (Exception e) {
            // Errors are logged and treated as "not multiple".
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * The caller owns the returned cursor and must close it. Each row holds a display name, the
     * tag id and ZISSELECTED. The argument is written into the SQL text and compared with
     * TOPOIRELATION.zsubject.
     */
    public static Cursor queryTagList(int currentPoiNumber, DatabaseAccess databaseAccess) {
        // The language code is passed to both translation joins, so names come from that
        // language's translation rows.
        String languageCode = AppSettings.getLanguageCode(databaseAccess.context);
        // The name column nests coalesceTwo over the share-id translation, then the plain
        // translation, then the tag's own name, in that order. Tag ids of 0 or below are not
        // joined. Grouping by whichever link holds a positive tag gives one row per tag, and names
        // sort case-insensitively (COLLATE NOCASE).
        return databaseAccess.rawQuery(" SELECT "
                + PoiQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + PoiQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip"
                + " , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  "
                + "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  "
                + "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  "
                + "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  "
                + "LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag MODELTAGTO "
                + "ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  "
                + "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  "
                + "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag>0 and MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag>0 and MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag", languageCode)
                + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag", languageCode) +
                " WHERE  zsubject.ztype='tour' AND "
                + "zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN "
                + "'69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE "
                + " (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND"
                + " ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                + currentPoiNumber + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  ) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE "
                + "MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc", null);
    }

    /**
     * Gives an empty-string column under the alias that queryTagList uses for its name column, so
     * a select using it exposes the same column name.
     */
    public static String getEmptyCategoryColumn() {
        return " ''  AS ZCATEGORYTRANSLATION_zname";
    }
}
