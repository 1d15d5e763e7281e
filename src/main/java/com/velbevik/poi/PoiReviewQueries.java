package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;

/**
 * Queries on the user's reviews (ZUSERREVIEW) of the reviewable places (ZPOI.ZREVIEWABLE). A review
 * belongs to a place by its mtrip id, share id or local id, each only when that id is set, and to
 * the logged-in user by ZUSERID.
 */
public final class PoiReviewQueries {

    private static final String REVIEW_MATCH = " ( ZPOI.ZIDMTRIP>0 AND ZR.ZPOI=ZPOI.ZIDMTRIP )"
            + " OR ( ZPOI.ZIDSHARE>0 AND ZR.ZPOIIDSHARE=ZPOI.ZIDSHARE )"
            + " OR ( ifnull(ZPOI.ZIDLOCAL,'')!='' AND ZR.ZPOIIDLOCAL=ZPOI.ZIDLOCAL ) ";

    /**
     * True when at least one reviewable place of today's visits still has no review by the user.
     */
    public static boolean hasUnreviewedPois(DatabaseAccess db) {
        Cursor cursor = null;
        try {
            cursor = loadUnreviewedPois(db);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Active reviewable places of today's visits in the main trip that the user has not reviewed
     * yet, by name: _id (ZPOI.Z_PK) and ZA_ZNAME_TRADUCTION. The caller closes the cursor; null on
     * error.
     */
    public static Cursor loadUnreviewedPois(DatabaseAccess db) {
        try {
            Trip trip = Trip.getCurrent(db);
            // Today's day of the trip, 1 for its first day; none before the trip or without dates.
            int today = trip.hasDates() ? (int) Math.floor(DateUtil.daysBetween(trip.getStartDay(), System.currentTimeMillis())) + 1 : 0;
            return db.rawQuery(" SELECT DISTINCT ZPOI.Z_PK AS _id, "
                    + PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " AS ZA_ZNAME_TRADUCTION"
                    + " FROM ZVISIT JOIN ZPOI ON CASE WHEN ZVISIT.ZPOI>0 THEN ZPOI.ZIDMTRIP=ZVISIT.ZPOI"
                    + " ELSE CASE WHEN ZVISIT.ZPOIIDSHARE>0 THEN ZPOI.ZIDSHARE=ZVISIT.ZPOIIDSHARE ELSE ZPOI.ZIDLOCAL=ZVISIT.ZPOIIDLOCAL END END"
                    + " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context))
                    + " WHERE ZVISIT.ZTRIP=? AND ZVISIT.ZDAYNUMBER=?"
                    + " AND ZPOI.ZREVIEWABLE=1 AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1"
                    + " AND NOT EXISTS ( SELECT ZR.Z_PK FROM ZUSERREVIEW ZR WHERE ZR.ZUSERID=? AND ( " + REVIEW_MATCH + " ) )"
                    + " ORDER BY ZA_ZNAME_TRADUCTION",
                    new String[]{String.valueOf(trip.pk), String.valueOf(today), String.valueOf(AppSettings.getShareId(db.context))});
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }

    /**
     * One row for the place whose Z_PK is poiPk, with the user's latest review of it when there is
     * one: ZA_ZNAME_TRADUCTION, ZA_ZIDSHARE (the place's share id), ZA_USER_REVIEW, ZA_ZRATING and
     * ZR_ZIDSHARE (the review's share id). The caller closes the cursor; null on error.
     */
    public static Cursor loadPoiReviewCursor(DatabaseAccess db, int poiPk) {
        try {
            return db.rawQuery(" SELECT "
                    + PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " AS ZA_ZNAME_TRADUCTION,"
                    + " ZPOI.ZIDSHARE AS ZA_ZIDSHARE, ZR.ZTEXT AS ZA_USER_REVIEW, ZR.ZRATING AS ZA_ZRATING,"
                    + " ZR.ZIDSHARE AS ZR_ZIDSHARE"
                    + " FROM ZPOI left join zguide on zguide.zisselected=1 "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context))
                    + " LEFT JOIN ZUSERREVIEW ZR ON ZR.ZUSERID=? AND ( " + REVIEW_MATCH + " )"
                    + " WHERE ZPOI.Z_PK=? ORDER BY ZR.ZUPDATEDAT DESC LIMIT 1",
                    new String[]{String.valueOf(AppSettings.getShareId(db.context)), String.valueOf(poiPk)});
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }
}
