/*
 * Reads and writes travel plans ("trips") and their day-by-day visits in a SQLite store reached
 * through DatabaseAccess, and also serves as the in-memory model of one trip row. Static methods
 * build SQL against ZTRIP, ZVISIT, ZPOI and related tables, and most of them turn a failure into a
 * logged exception plus a false, -1 or null result instead of throwing. The trip flagged as main
 * is cached in a static field: loadCurrent fills it, clearCache and the main-flag writers drop it,
 * and the single-column updaters patch it in place. Instance fields mirror ZTRIP columns;
 * fillFromCursor copies a row in and saveTrip writes it back with INSERT OR REPLACE. Date helpers
 * on the instance turn the stored start and end dates into a day count and a calendar date for the
 * current day number.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * A trip row plus the static data-access methods around it; callers share one cached main trip, so
 * writes that change the main flag must clear or replace that cache.
 */
public class Trip {

    /**
     * Cached main trip; null means the next loadCurrent with the cache enabled queries the
     * database again.
     */
    private static Trip current;
    /**
     * Trip loaded for the share id saved under TRIP_TEMPLATE_ID_SHARE; kept together with
     * sharedTemplateValid and reset by clearCache and clearTemplateShare.
     */
    private static Trip sharedTemplate;
    /**
     * True only after setTemplateShare has loaded sharedTemplate; the clearing methods set it back
     * to false.
     */
    private static boolean sharedTemplateValid;
    /**
     * Last-update timestamp from ZUPDATEDAT; saveTrip writes it only when asked to save the update
     * time.
     */
    public long updatedAt;
    /**
     * ZSHAREDAT as read from and written back to the row, with no unit conversion.
     */
    public long sharedAt;

    /**
     * Resets trip-usage flags on POIs of the selected guide's city, deletes the main trips'
     * visits, then refreshes timestamps and the cached main trip. It returns true only when the
     * update changed at least one row and the delete also reported success.
     */
    public static boolean resetPoiUsage(DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean anyDeletion = false;
        try {
            // Both flags go to 0, so after the update each matched POI counts as neither in the
            // trip nor manually removed from it.
            cv.put("ZUSEDINTRIP", 0);
            cv.put("ZMANUALLYDELETEDFROMTRIP", 0);

            // Creator id of this installation; it keeps POIs and visits that belong to other
            // creators out of the reset.
            int creatorId = AppSettings.getShareId(db.context);

            // Matches POIs that are in use or were removed by hand (NULL counts as removed),
            // belong to the selected guide's city, and have no visit whose creator is positive and
            // different from this one.
            anyDeletion =
                    db.update(
                            "ZPOI",
                            " (ZUSEDINTRIP=1 OR (ZPOI.zmanuallydeletedfromtrip=1 OR ZPOI.zmanuallydeletedfromtrip is Null))  AND "
                                    + " zpoi.zcity IN ( SELECT city.zidmtrip FROM zguide "
                                    + " LEFT JOIN zregiontype ON zregiontype.zsku='city' "
                                    + " LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=city.zregiontype "
                                    + " WHERE  zguide.zidmtrip=city.zguide AND zguide.zisselected=1 LIMIT 1)"
                                    + " and zpoi.zidmtrip not in ( select  zvisit.zpoi   from  zvisit where zvisit.ZCREATORID>0 and zvisit.ZCREATORID!="
                                    + creatorId + ") ", cv)
                            > 0;

            // With a positive creator id, only visits with no creator (NULL becomes -1) or this
            // creator's visits are deleted; with creatorId 0 or below, all main-trip visits go.
            anyDeletion &=
                    db.delete(
                            "ZVISIT",
                            " zvisit.ztrip IN (select z_pk FROM ztrip WHERE ztrip.zismain=1 ) "
                                    + (creatorId > 0 ? " and (ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + creatorId + ")" : ""));

            // Marks the main trips as changed after their visits were removed.
            touchMainTrips(db);
            // Bypasses the cache so the current trip reflects the deleted visits.
            loadCurrent(db, false);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        // Stays false if either step threw, because the exception skips the assignments.
        return anyDeletion;
    }

    /**
     * Stamps ZUPDATEDAT with the current wall-clock millis on every active, non-template main trip
     * of a selected guide; true when at least one row changed.
     */
    public static boolean touchMainTrips(DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            return db.update(
                    "ZTRIP",
                    "ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ztrip.zguide IN ( SELECT zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 )",
                    cv
            ) > 0;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return false;
    }

    /**
     * Cached access: the database is queried only when nothing is cached yet.
     */
    public static Trip getCurrent(DatabaseAccess db) {
        return loadCurrent(db, true);
    }

    /**
     * With useCache false the main trip is always re-read; queryMainTrip never returns null, so
     * current is set after the call unless the cache was used.
     */
    public static Trip loadCurrent(DatabaseAccess db, boolean useCache) {
        if (current == null || !useCache) {
            current = queryMainTrip(db);
        }
        return current;
    }

    /**
     * Passes straight through to loadCurrent.
     */
    public static Trip reloadCurrent(DatabaseAccess db, boolean useCache) {
        return loadCurrent(db, useCache);
    }

    /**
     * Drops both cached trips so the next reads go to the database.
     */
    public static void clearCache() {
        sharedTemplateValid = false;
        current = null;
        sharedTemplate = null;
    }

    /**
     * Removes the saved share id as well as the cached template, so it cannot be reloaded from
     * settings.
     */
    public static void clearTemplateShare(Context context) {
        AppSettings.getInstance(context).removeKey("TRIP_TEMPLATE_ID_SHARE");
        sharedTemplateValid = false;
        sharedTemplate = null;
    }

    /**
     * The setting is written first, then the template row is loaded and marked valid even if no
     * row matched, in which case the cached Trip holds default values.
     */
    public static void setTemplateShare(int shareId, DatabaseAccess db) {
        AppSettings.getInstance(db.context).putInt("TRIP_TEMPLATE_ID_SHARE", shareId);
        sharedTemplate = loadTemplateShare(shareId, db);
        sharedTemplateValid = true;
    }

    /**
     * Loads the trip with the given share id, whether template or not; with no match the returned
     * Trip keeps its defaults, such as pk -1.
     */
    public static Trip loadTemplateShare(int shareId, DatabaseAccess db) {
        Trip detail = new Trip();
        try {
            // The same column list feeds queryMainTrip, so fillFromCursor can read both result
            // sets.
            String tripColumns = PoiQueries.joinColumns(PoiQueries.tripProjection);
            // Besides the trip columns, three sub-selects supply visit flags: any visit, any visit
            // whose period type is not accommodation, and the first visible, active POI with
            // non-zero coordinates on the current day, matched by POI id, then share id, then
            // local id.
            String sql = " SELECT " + tripColumns
                    + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT "
                    + ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON "
                    + "ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                    + "WHERE zperiodtype.ZISACCOMMODATION !=1 "
                    + "AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY "
                    + ",  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  ) "
                    + " ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 ) "
                    + " ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD"
                    + " FROM ztrip"
                    + " WHERE ztrip.zidshare=" + shareId;
            // The share id is part of the SQL text, so no selection arguments are passed.
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                try {
                    // Only the first matching row is read; any further rows with the same share id
                    // are ignored.
                    if (c.moveToFirst()) {
                        fillFromCursor(detail, c);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        // Also returned after a logged failure, possibly partly filled.
        return detail;
    }

    /**
     * Copies one ZTRIP row into out; the cursor must be positioned on a row and must carry every
     * column name read below, including the three visit sub-select aliases and
     * ZVOYAGE_ZTRAVELTYPE.
     */
    private static void fillFromCursor(Trip out, Cursor c) {
        // Booleans below are true only for a stored 1; any other value, including NULL, reads as
        // false.
        out.pk = c.getInt(c.getColumnIndex("Z_PK"));
        out.dayNumber = c.getInt(c.getColumnIndex("ZCURRENTDAYNUMBER"));
        out.period = c.getInt(c.getColumnIndex("ZCURRENTPERIOD"));
        out.duration = c.getLong(c.getColumnIndex("ZDURATION"));
        out.shouldPublish = c.getInt(c.getColumnIndex("ZSHOULDPUBLISH")) == 1;
        out.shouldShare = c.getInt(c.getColumnIndex("ZSHOULDSHARE")) == 1;
        out.shareIncludeNotes = c.getInt(c.getColumnIndex("ZSHAREINCLUDENOTES")) == 1;
        out.shareIncludePictures = c.getInt(c.getColumnIndex("ZSHAREINCLUDEPICTURES")) == 1;
        out.isMain = c.getInt(c.getColumnIndex("ZISMAIN")) == 1;
        out.isActive = c.getInt(c.getColumnIndex("ZISACTIVE")) == 1;
        out.isTemplate = c.getInt(c.getColumnIndex("ZISTEMPLATE")) == 1;
        out.webPage = c.getString(c.getColumnIndex("ZWEBPAGE"));
        out.sharedAt = c.getLong(c.getColumnIndex("ZSHAREDAT"));
        out.updatedAt = c.getLong(c.getColumnIndex("ZUPDATEDAT"));
        out.localId = c.getString(c.getColumnIndex("ZIDLOCAL"));
        out.shareId = c.getInt(c.getColumnIndex("ZIDSHARE"));
        // The setters are used instead of plain assignment so the cached start and end days are
        // recomputed from the new values.
        out.setEndDate(c.getLong(c.getColumnIndex("ZENDDATE")));
        out.setStartDate(c.getLong(c.getColumnIndex("ZSTARTDATE")));
        // Read with the conversion flag true; saveTrip writes createdAt back with false, so a
        // load-save round trip applies the pair of conversions.
        out.createdAt = DateUtil.convertTimeZone(c.getLong(c.getColumnIndex("ZCREATEDAT")), true);
        out.name = c.getString(c.getColumnIndex("ZNAME"));
        // The sub-select yields a visit primary key or NULL; a positive key becomes true and NULL
        // reads as 0, giving false.
        out.hasVisits = c.getInt(c.getColumnIndex("ZVISIT_HAS_VISIT")) > 0;
        // True when at least one visit's period type is not an accommodation.
        out.hasVisitsOnly =   c.getInt(c.getColumnIndex("ZVISIT_HAS_VISIT_ONLY")) > 0;
        // True when the current day has a visit whose POI is active, visible and has coordinates.
        out.hasVisitsInCd = c.getInt(c.getColumnIndex("ZVISIT_HAS_VISIT_IN_CD")) > 0;
        out.guideId = c.getInt(c.getColumnIndex("ZGUIDE"));
        out.isReadOnly = c.getInt(c.getColumnIndex("ZLOCKED")) == 1;
        out.tripType = c.getString(c.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
    }

    /**
     * Returns the Z_PK of a trip with the given share id, or -1 when the id is not positive,
     * nothing matches or the query fails.
     */
    public static int findPkByShareId(int shareId, DatabaseAccess db) {
        if (shareId <= 0) {
            CommonUtils.closeCursor(null);
            return -1;
        }
        Cursor c = null;
        try {
            String sel = "zidshare=" + shareId;
            // The share id is put into the selection text; the cursor is closed in the finally
            // block on every path.
            c = db.queryFirst("ztrip", new String[]{"z_pk"}, sel, null);
            if (c != null && c.getCount() > 0) {
                return c.getInt(0);
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return -1;
    }

    /**
     * Inserts a new active trip that is not main; it is not reloaded, so the returned object keeps
     * pk -1 while the database assigns the row's key.
     */
    public static Trip createTrip(int shareId, DatabaseAccess db) {
        Trip t = new Trip();
        t.isActive = true;
        t.isMain = false;
        t.shareId = shareId;
        // saveUpdateTime true writes ZUPDATEDAT from the object, which is 0 for a new Trip.
        saveTrip(t, true, false, db);
        return t;
    }

    /**
     * Makes the row with primary key id the only main trip; a negative id is refused before
     * anything changes.
     */
    public static boolean setMainTrip(int id, DatabaseAccess db) {
        if (id < 0) {
            return false;
        }
        boolean ok = false;
        ContentValues cv = new ContentValues();
        try {
            // Every main flag is cleared first so that after the update at most this row has
            // zismain=1.
            clearMainTrips(db);
            cv.put("zismain", "1");
            String w = "z_pk=" + id;
            // If no row has this key, the earlier clear still stands and the result is false,
            // leaving no main trip.
            int rows = db.update("ZTRIP", w, cv);
            ok = rows > 0;
            // The cached main trip now points at the old row, so it is dropped.
            clearCache();
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return ok;
    }

    /**
     * Sets zismain to 0 on every row where it is not already 0; true when any row changed.
     */
    private static boolean clearMainTrips(DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("zismain", "0");
            String w = "zismain!=0";
            int rows = db.update("ZTRIP", w, cv);
            return rows > 0;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            // Runs even after a failure, so no stale cached main trip survives the call.
            clearCache();
            cv.clear();
        }
        return false;
    }

    /**
     * Saves the trip, reloads the main trip and caches the reloaded one; the result is true even
     * when saving failed and only logged.
     */
    public static boolean saveCurrent(Trip trip, boolean saveUpdateTime, DatabaseAccess db) {
        Trip reloaded = saveTrip(trip, saveUpdateTime, true, db);
        // When the save failed, saveTrip hands back the given trip, which is then cached.
        current = reloaded;
        return true;
    }

    /**
     * Writes every field of trip into ZTRIP with INSERT OR REPLACE and returns either the given
     * trip or, with reloadCurrent, the main trip read back afterwards. A null trip is returned at
     * once.
     */
    public static Trip saveTrip(Trip trip, boolean saveUpdateTime, boolean reloadCurrent, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        if (trip == null) {
            return trip;
        }
        try {
            Trip t = trip;
            // A main, non-template trip clears all other main flags first, keeping a single main
            // trip.
            if (t.isMain && !t.isTemplate) {
                clearMainTrips(db);
            }
            cv.put("ZCURRENTDAYNUMBER", t.dayNumber);
            cv.put("ZCURRENTPERIOD", t.period);
            cv.put("ZENDDATE", t.endDate);
            cv.put("ZSTARTDATE", t.startDate);
            // A missing local id is replaced by a fresh random UUID in the row only; the object's
            // localId stays null.
            cv.put("ZIDLOCAL", t.localId == null ? TextUtils2.randomUuid() : t.localId);
            cv.put("ZNAME", t.name);
            cv.put("ZUSERID", t.userId);
            cv.put("ZSHOULDPUBLISH", t.shouldPublish ? 1 : 0);
            cv.put("ZSHOULDSHARE", t.shouldShare ? 1 : 0);
            cv.put("ZSHAREINCLUDENOTES", t.shareIncludeNotes ? 1 : 0);
            cv.put("ZSHAREINCLUDEPICTURES", t.shareIncludePictures ? 1 : 0);
            // A template is never stored as main, even when isMain is set on the object.
            cv.put("ZISMAIN", t.isMain && !t.isTemplate ? 1 : 0);
            cv.put("ZWEBPAGE", t.webPage);
            cv.put("ZDURATION", t.duration);
            cv.put("ZISTEMPLATE", t.isTemplate ? 1 : 0);
            cv.put("ZCREATEDAT", DateUtil.convertTimeZone(t.createdAt, false));
            cv.put("ZIDSHARE", t.shareId);
            cv.put("ZISACTIVE", t.isActive ? 1 : 0);
            cv.put("ZSHAREDAT", t.sharedAt);
            cv.put("ZLOCKED", t.isReadOnly ? 1 : 0);
            // A positive pk targets the existing row, so INSERT OR REPLACE overwrites it;
            // otherwise SQLite assigns a new key.
            if (t.pk > 0) {
                cv.put("z_pk", t.pk);
            }
            if (t.guideId > 0) {
                cv.put("ZGUIDE", t.guideId);
            }
            if (t.shareId > 0) {
                cv.put("ZIDSHARE", t.shareId);
            }
            // Because the row is replaced as a whole, leaving ZUPDATEDAT out means the old row's
            // value is not kept.
            if (saveUpdateTime) {
                cv.put("ZUPDATEDAT", t.updatedAt);
            }
            String guideSku = null;
            StringBuilder selectedGuideSel = new StringBuilder("(select zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 LIMIT 1)");
            StringBuilder guideSelSku = new StringBuilder("(select zguide.zidmtrip FROM zguide WHERE zguide.zsku='").append(guideSku).append("' LIMIT 1)");
            // Without a known guide the ZGUIDE column is resolved by a sub-select
            String[][] resolvers = (t.guideId > 0 && TextUtils2.isBlank(guideSku)) ? null :
                    (TextUtils2.isBlank(guideSku) ? new String[][]{{"ZGUIDE", selectedGuideSel.toString()}} :
                            new String[][]{{"ZGUIDE", guideSelSku.toString()}});

            // Builds one INSERT statement from cv, with ZGUIDE supplied by a sub-select when
            // resolvers is not null.
            String sql = SuggestionDao.buildInsertQuery("INSERT OR replace into ZTRIP",
                    cv,
                    resolvers);

            // Executed immediately, so the reload below sees the new row.
            db.execSqlNow(sql, null);
            Trip out = t;
            // When reloaded, the result is the main trip, which may be a different trip from the
            // one just saved.
            if (reloadCurrent) {
                out = queryMainTrip(db);
            }
            return out;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return trip;
    }

    /**
     * Loads the first active main trip that is not a template, where a NULL template flag also
     * counts as non-template. With no such row it builds a new main trip and saves it, so the
     * result is never null.
     */
    private static Trip queryMainTrip(DatabaseAccess db) {
        Trip detail = new Trip();
        Cursor c = null;
        try {
            String tripColumns = PoiQueries.joinColumns(PoiQueries.tripProjection);
            // Same column set as loadTemplateShare, so fillFromCursor serves both.
            String sql = " SELECT " + tripColumns
                    + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT "
                    + ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON "
                    + "ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                    + "WHERE zperiodtype.ZISACCOMMODATION !=1 "
                    + "AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY "
                    + ",  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  ) "
                    + " ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 ) "
                    + " ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD"
                    + " FROM ztrip LEFT JOIN zguide"
                    + " ON zguide.zisselected=1"
                    + " WHERE ztrip.zismain=1 "
                    + " AND ZTRIP.zisactive=1 "
                    + " AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null)"
                    + " order by ztrip.zismain DESC LIMIT 1 ";
            // No selection arguments; every condition is literal text.
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                fillFromCursor(detail, c);
            } else {
                // No main trip yet: create one with the next free primary key
                detail.pk = nextTripPk(db);
                detail.isMain = true;
                detail.isActive = true;
                saveCurrent(detail, true, db);
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return detail;
    }

    /**
     * Next free trip key: the highest Z_PK plus one, or 1 for an empty table or a failed query;
     * for example, a largest key of 7 gives 8.
     */
    private static int nextTripPk(DatabaseAccess db) {
        final String order = "Z_PK desc";
        // Sorting by Z_PK descending puts the highest key first; try-with-resources closes the
        // cursor.
        try (Cursor c = db.queryWithGroup("ztrip", new String[]{"Z_PK"}, null, null, order)) {
            if (c != null && c.moveToFirst()) {
                int max = c.getInt(0);
                // A negative largest key falls through to 1.
                if (max >= 0) {
                    return max + 1;
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return 1;
    }

    /**
     * Deletes every trip attached to the selected guide, then every visit whose trip row no longer
     * exists; it clears the cache afterwards and returns false on every path.
     */
    public static boolean cleanOrphans(DatabaseAccess db) {
        try {
            // The trips go first so that their visits become orphans and are picked up by the
            // second delete.
            db.deleteRows("ztrip", " zguide = (  select zidmtrip  from zguide  where  zisselected=1  limit 1  )",
                    null);
            // The LEFT JOIN leaves ztrip.z_pk NULL exactly for visits with no matching trip.
            db.deleteRows("zvisit",
                    " z_pk in ( "
                            + "  select zvisit.z_pk "
                            + " from zvisit "
                            + " left join ztrip on ztrip.z_pk=zvisit.ztrip "
                            + " where ztrip.z_pk is null )",
                    null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            clearCache();
        }
        // The return value does not tell whether anything was deleted.
        return false;
    }

    /**
     * Returns a cursor, owned and closed by the caller, holding at most one row: the
     * earliest-created dated, non-template trip of the selected guide that has visits. It returns
     * null on failure.
     */
    public static Cursor queryTripList(DatabaseAccess db) {
        try {
            AppSettings2.getCategoryId(db.context);

            String defaultImageQuery1 = SqlFragments.pictureImageColumn();
            String defaultImageQuery2 = SqlFragments.pictureImageColumn();

            MapManager.isOffline();

            // DEFAULTPICTURE is the first non-empty picture of a non-accommodation visit, taken in
            // day order and then in order within the period; DEFAULTIDMTRIP is that picture's id,
            // ordered further by period position; _id serves cursor adapters.
            String query = "SELECT ZTRIP.z_pk AS _id, ZTRIP.ZNAME, ztrip.z_pk,(SELECT " + defaultImageQuery1
                    + " AS ZA_ZPICTURE FROM zvisit LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype"
                    + " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " WHERE  ZVISIT.ztrip=ztrip.z_pk AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( ZA_ZPICTURE ,'')!=''"
                    + " order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE,"
                    + " (select zvisit.z_pk FROM zvisit WHERE  zvisit.ztrip=ztrip.z_pk LIMIT 1) AS has_visit "
                    + ",(SELECT PICTUREMTRIP.zidmtrip FROM zvisit"
                    + " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip"
                    + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip"
                    + " WHERE  ZVISIT.ztrip=ztrip.z_pk AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF"
                    + " AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( " + defaultImageQuery2
                    + " ,'')!='' order by zvisit.ZDAYNUMBER asc,zvisit.ZORDERINPERIOD asc ,ZPERIODTYPECONFITEM.zposition asc LIMIT 1) AS DEFAULTIDMTRIP"
                    + " FROM ZTRIP left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip "
                    + " WHERE  ztrip.zguide=zguide.zidmtrip AND  ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0"
                    + " AND (ZTRIP.zistemplate!=1 or ifnull(ZTRIP.zistemplate,'')='' ) AND has_visit>0"
                    + " order by ztrip.ZCREATEDAT asc LIMIT 1";

            // The trip must have both a start and an end date above 0 to be listed.
            return db.rawQuery(query, null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Sets the current day and period of one trip, chosen by primary key when it is positive,
     * otherwise by share id; false when neither id is positive or the statement fails.
     */
    public static boolean updateDayAndPeriod(int day, int period, int tripId, int tripShareId, DatabaseAccess db) {
        if (tripId <= 0 && tripShareId <= 0) {
            return false;
        }
        try {
            // A positive tripId wins; the share id is used only when tripId is 0 or below.
            StringBuilder w = new StringBuilder("update ztrip set ZCURRENTDAYNUMBER = ? , ZCURRENTPERIOD = ? ")
                    .append(tripId > 0 ? " where z_pk=" + tripId
                    : tripShareId > 0 ? " where zidshare=" + tripShareId
                    : "");

            String sql = w.toString();
            // Day and period are bound as arguments, while the id is part of the text.
            db.execSqlNow(sql, new String[]{String.valueOf(day), String.valueOf(period)});

            // The cached main trip takes the new day and period whichever trip the update
            // targeted.
            if (current != null) {
                current.period = period;
                current.dayNumber = day;
            }
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Sets the current period of a trip found by key, else by share id, else inserts a new ZTRIP
     * row holding only that column; a period of 0 or below is refused.
     */
    public static boolean setCurrentPeriod(int period, int tripId, int tripShareId, DatabaseAccess db) {
        if (period <= 0) {
            return false;
        }
        ContentValues cv = new ContentValues();
        boolean success = false;
        try {
            cv.put("ZCURRENTPERIOD", period);
            // Key lookup comes first; existsByPk already returns false for a key of 0 or below.
            if (existsByPk(tripId, db)) {
                String w = "Z_PK=" + tripId;
                int rows = db.update("ZTRIP", w, cv);
                success = rows > 0;
            } else if (existsByShareId(tripShareId, db)) {
                String where = "ZIDSHARE=" + tripShareId;
                int rows = db.update("ZTRIP", where, cv);
                success = rows > 0;
            } else {
                // The new row has only ZCURRENTPERIOD set; success means a positive row id.
                long rowId = db.insertRecord("ZTRIP", cv);
                success = rowId > 0;
            }
            // The cached trip takes the period even when the write failed, since this runs before
            // the catch.
            if (current != null) {
                current.period = period;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return success;
    }

    /**
     * True when a ZTRIP row has this primary key; keys of 0 or below and query failures give
     * false.
     */
    private static boolean existsByPk(int tripId, DatabaseAccess db) {
        boolean exists = false;
        if (tripId <= 0) {
            return false;
        }
        Cursor c = null;
        try {
            String[] proj = new String[]{"Z_PK"};
            String w = "Z_PK=?";
            String[] args = new String[]{String.valueOf(tripId)};
            c = db.queryFirst("ZTRIP", proj, w, args);
            if (c != null && c.getCount() > 0) {
                exists = true;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            exists = false;
        } finally {
            CommonUtils.closeCursor(c);
        }
        return exists;
    }

    /**
     * Same check as existsByPk, against ZIDSHARE.
     */
    private static boolean existsByShareId(int tripShareId, DatabaseAccess db) {
        boolean exists = false;
        if (tripShareId <= 0) {
            return false;
        }
        Cursor c = null;
        try {
            String[] proj = new String[]{"Z_PK"};
            String w = "ZIDSHARE=?";
            String[] args = new String[]{String.valueOf(tripShareId)};
            c = db.queryFirst("ZTRIP", proj, w, args);
            if (c != null && c.getCount() > 0) {
                exists = true;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            exists = false;
        } finally {
            CommonUtils.closeCursor(c);
        }
        return exists;
    }

    /**
     * Moves one visit to another period type; true when a row changed.
     */
    public static boolean setVisitPeriodType(int visitId, int periodTypeId, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean ok = false;
        try {
            cv.put("ZPERIODTYPE", periodTypeId);
            String w = "Z_PK=" + visitId;
            int rows = db.update("ZVISIT", w, cv);
            ok = rows > 0;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return ok;
    }

    /**
     * Returns a cursor over the selected guide's active template trips, newest update first, or
     * null on failure; the caller closes it.
     */
    public static Cursor queryTemplates(DatabaseAccess db) {
        try {
            // The picture file name comes from the POI's own picture, falling back to its first
            // suggested picture by position and then date.
            String defaultImageQuery1 = PoiQueries.coalesceTwo(
                    "PICTUREMTRIP.zimagefilename",
                    " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED "
                            + " where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI "
                            + " order by PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ");
            String defaultImageQuery2 = PoiQueries.coalesceTwo(
                    "PICTUREMTRIP.zimagefilename",
                    " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED "
                            + " where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI "
                            + " order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc  limit 1  ) ");
            // The language code picks the ZTRIPINFO row; it is put into the SQL as a quoted
            // literal.
            String language =
                    AppSettings.getLanguageCode(db.context);

            String visitPoiJoin = " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and ZPOI.zidmtrip=ZVISIT.ZPOI ";
            String visitPeriodJoin = " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip"
                    + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip";
            String visitPictureJoin = " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";

            String visitColumn = "(SELECT " + defaultImageQuery1 + " AS ZA_ZPICTURE FROM zvisit "
                    + visitPoiJoin
                    + visitPeriodJoin
                    + visitPictureJoin
                    + " WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION !=1 "
                    + " AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!=''"
                    + " order by ifnull(zvisit.ZDAYNUMBER,-1) asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc "
                    + " LIMIT 1) AS DEFAULTPICTURE";

            String visitMTripColumn = ",(SELECT PICTUREMTRIP.zidmtrip FROM zvisit"
                    + visitPoiJoin
                    + visitPeriodJoin
                    + visitPictureJoin
                    + " WHERE zperiodtype.ZISACCOMMODATION !=1  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( "
                    + defaultImageQuery2
                    + " ,'') != '' order by ifnull(zvisit.ZDAYNUMBER,-1) asc ,ZPERIODTYPECONFITEM.zposition asc ,zvisit.ZORDERINPERIOD asc "
                    + " LIMIT 1) AS DEFAULTIDMTRIP ";

            // The display name prefers the localized ZTRIPINFO name and falls back to ZTRIP.ZNAME
            // when none exists for the language.
            String query = " SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) ,ZTRIP.ZDURATION,ZTRIPINFO.ZTHEME,ZTRIPINFO.ZDESC,ztrip.z_pk,"
                    + visitColumn
                    + ",ztrip.zname"
                    + visitMTripColumn
                    + " , ztrip.zidshare as ztrip_zidshare "
                    + " FROM ZTRIP left join zguide on zguide.zisselected=1 "
                    + " LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip   and case when zguide.ZHASCITYFILTER=1 then  city.zismain=1 else 1==1 end "
                    + " LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE='" + language + "'"
                    + " WHERE  ztrip.zguide=zguide.zidmtrip AND ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1"
                    + " order by ZTRIP.ZUPDATEDAT desc";

            // Visits with no day number sort first in the picture sub-selects because NULL days
            // become -1.
            return db.rawQuery(query, null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Swaps the day numbers of two days' visits on the main, non-template trip, limited by the
     * creator filter; false when neither day has visits or a step fails.
     */
    public static boolean swapVisitDays(int fromDay, int toDay, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        try {
            // Proceeds when at least one of the two days has visits, so a day can be moved onto an
            // empty day.
            if (!hasVisitOnDay(fromDay, db) && !hasVisitOnDay(toDay, db)) {
                return false;
            }

            // Day -400 is a temporary parking value while the two days are swapped
            cv.put("ZDAYNUMBER", "-400");
            String upd1 = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip"
                    + " WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + fromDay
                    + " AND " + TripVisitDao.creatorFilterClause(AppSettings.getShareId(db.context)) + ")";
            db.update("zvisit", upd1, cv);

            // The fromDay slot is free after the first step, so toDay's visits can take it without
            // mixing with the parked rows.
            cv.put("ZDAYNUMBER", String.valueOf(fromDay));
            String upd2 = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip"
                    + " WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + toDay
                    + " AND " + TripVisitDao.creatorFilterClause(AppSettings.getShareId(db.context)) + ")";
            db.update("zvisit", upd2, cv);

            // Parked rows move last; with fromDay 2 and toDay 5, day 2 goes to -400, day 5 to 2,
            // and -400 to 5.
            cv.put("ZDAYNUMBER", String.valueOf(toDay));
            String upd3 = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip"
                    + " WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=-400 AND "
                    + TripVisitDao.creatorFilterClause(AppSettings.getShareId(db.context)) + ")";
            db.update("zvisit", upd3, cv);
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return false;
    }

    /**
     * True when any visit on a main trip has this day number; template status and creator are not
     * checked here.
     */
    private static boolean hasVisitOnDay(int day, DatabaseAccess db) {
        boolean exists = false;
        Cursor c = null;
        try {
            // The day is bound as an argument; finding the first row is enough.
            String sql =
                    "select ZVISIT.ZDAYNUMBER "
                            + " from ZVISIT "
                            + " LEFT JOIN ZTRIP ON ZVISIT.ztrip=ztrip.z_pk "
                            + " where  ZTRIP.zismain=1 "
                            + " AND ZVISIT.ZDAYNUMBER= ? ";
            c = db.rawQuery(sql, new String[]{String.valueOf(day)});
            exists = c != null && c.moveToFirst();
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            exists = false;
        } finally {
            CommonUtils.closeCursor(c);
        }
        return exists;
    }

    /**
     * True when the active, non-template trip has a visit for this POI on its current day and in
     * its current period; a null POI or one with no usable id gives false.
     */
    public static boolean hasVisitForPoi(Poi poi, DatabaseAccess db) {
        if (poi == null) {
            return false;
        }
        // A POI counts as identifiable through any of share id, mtripId or localId2.
        boolean hasId = poi.shareId > 0 || poi.mtripId > 0
                || !TextUtils2.isBlank(poi.localId2);
        if (!hasId) {
            return false;
        }
        try {
            // The local id is used only when no positive mtripId exists; the share id is the last
            // choice.
            boolean byLocalId = poi.mtripId <= 0 && !TextUtils2.isBlank(poi.localId2);
            // Conditions on ZTRIP columns in the WHERE keep only visits that matched a trip's
            // current day and period in the join.
            String sql =
                    " SELECT zvisit.Z_PK FROM zvisit"
                            + " LEFT JOIN ztrip ON (ztrip.z_pk=zvisit.ztrip AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD)"
                            + " WHERE  ZTRIP.zisactive=1  AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null) "
                            + (poi.mtripId > 0
                            ? " AND zvisit.ZPOI=" + poi.mtripId
                            : byLocalId
                            ? " AND zvisit.ZPOIIDLOCAL=?"
                            : poi.shareId > 0 ? " AND zvisit.ZPOIIDSHARE=" + poi.shareId
                            : " ")
                            + " LIMIT 1 ";
            // Only the local id is bound; the numeric ids are part of the SQL text.
            Cursor c = db.rawQuery(sql, byLocalId ? new String[]{poi.localId2} : null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        return true;
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Always queries the database and does not touch the cache.
     */
    public static Trip getMainTrip(DatabaseAccess db) {
        return queryMainTrip(db);
    }

    /**
     * Thin public wrapper over saveName.
     */
    public static boolean renameTrip(DatabaseAccess db, String name, int id, int shareId) {
        return saveName(name, id, shareId, db);
    }

    /**
     * Renames a trip found by key, else by share id, else inserts a new row holding only the name;
     * the cached trip takes the name afterwards.
     */
    private static boolean saveName(String name, int id, int shareId, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean success = false;
        try {
            cv.put("ZNAME", name);
            // The same key-then-share-id-then-insert order is used by setCurrentPeriod and
            // saveCurrentDay.
            if (existsByPk(id, db)) {
                String w = "Z_PK=" + id;
                int rows = db.update("ZTRIP", w, cv);
                success = rows > 0;
            } else if (existsByShareId(shareId, db)) {
                String where = "ZIDSHARE=" + shareId;
                int rows = db.update("ZTRIP", where, cv);
                success = rows > 0;
            } else {
                // A new row created here has no other columns set.
                long rowId = db.insertRecord("ZTRIP", cv);
                success = rowId > 0;
            }
            if (current != null) {
                current.name = name;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return success;
    }

    public static boolean updateCurrentDay(DatabaseAccess db, int dayNumber, int id, int shareId) {
        return saveCurrentDay(dayNumber, id, shareId, db);
    }

    /**
     * Sets the current day of a trip found by key, else by share id, else in a new row; negative
     * day numbers are refused, while day 0 is allowed.
     */
    private static boolean saveCurrentDay(int dayNumber, int id, int shareId, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean success = false;
        // The check comes after cv is created but before any database work.
        if (dayNumber < 0) {
            return false;
        }
        try {
            cv.put("ZCURRENTDAYNUMBER", dayNumber);
            if (existsByPk(id, db)) {
                String w = "Z_PK=" + id;
                int rows = db.update("ZTRIP", w, cv);
                success = rows > 0;
            } else if (existsByShareId(shareId, db)) {
                String where = "ZIDSHARE=" + shareId;
                int rows = db.update("ZTRIP", where, cv);
                success = rows > 0;
            } else {
                long rowId = db.insertRecord("ZTRIP", cv);
                success = rowId > 0;
            }
            if (current != null) {
                current.dayNumber = dayNumber;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return success;
    }

    /**
     * Maps each day number of the given trip to its accommodation coordinates; null for a negative
     * id or a failed query, empty when the trip has no accommodation visits.
     */
    public static SparseArray<AccommodationPoint> getAccommodationsByDay(DatabaseAccess db, int tripId) {
        if (tripId < 0) {
            return null;
        }
        SparseArray<AccommodationPoint> byDay = new SparseArray<>();
        // The POI is matched by mtrip id, else share id, else local id; IS_IN_GUIDE is 1 when a
        // bounding box exists whose model type fits the selected guide's city-area, city or guide
        // filter.
        try (Cursor c = db.queryWithOrder("ztrip",
                " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip"
                        + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                        + " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                new String[]{"ZPOI.ZLATITUDE AS ZA_ZLATITUDE", "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                        "ZVISIT.ZDAYNUMBER AS ZCURRENTDAYNUMBER",
                        "(  select ZBOUNDINGBOX.zmodelid from ZBOUNDINGBOX  left join zguide on zguide.zisselected=1 "
                                + " where  ZBOUNDINGBOX.ZMODELID > 0 "
                                + " AND (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype ='city_area' "
                                + " ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype = 'city' "
                                + " ELSE ZBOUNDINGBOX.zmodeltype = 'guide'  END END) limit 1 ) >0 as  IS_IN_GUIDE "},
                " ztrip.z_pk=" + tripId
                        + " AND zperiodtype.ZISACCOMMODATION=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ",
                new String[0], "zvisit.zdaynumber desc ")) {
            // Rows arrive with the highest day first; when a day has several accommodations, the
            // last row read for that day stays in the map.
            while (c != null && c.moveToNext()) {
                AccommodationPoint point = new AccommodationPoint(c.getInt(c.getColumnIndex("ZCURRENTDAYNUMBER")),
                        c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")),
                        c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")),
                        c.getInt(c.getColumnIndex("IS_IN_GUIDE")) == 1);
                // Points that fail AccommodationPoint's own validity check are skipped, leaving
                // their day absent.
                if (point.isValid()) {
                    byDay.put(point.dayNumber, point);
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
        return byDay;
    }

    /**
     * Primary key of the accommodation POI on the main trip's current day, or -1 when there is
     * none or the query fails.
     */
    public static int getCurrentAccommodationPoiId(DatabaseAccess db) {
        // The zguide join links the POI's city to its guide, or to an app-type guide when the city
        // has no positive guide; the first row by day number is used.
        try (Cursor c = db.queryWithOrder("ztrip",
                " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                        + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                        + " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                        + " left join zcity city on city.zidmtrip=zpoi.zcity "
                        + " left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
                new String[]{"ZPOI.Z_PK AS _id"},
                " ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ",
                new String[0], "zvisit.zdaynumber LIMIT 1")) {
            // moveToNext on a fresh cursor reaches the first row.
            if (c != null && c.moveToNext()) {
                return c.getInt(c.getColumnIndex("_id"));
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return -1;
    }

    /**
     * Like getCurrentAccommodationPoiId, but also returns -1 when the POI's coordinates fail
     * CoordinateValidator.
     */
    public static int getCurrentAccommodationPoiIdWithLocation(DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("ztrip",
                " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip"
                        + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                        + " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                        + " left join zcity city on city.zidmtrip=zpoi.zcity "
                        + " left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
                new String[]{"ZPOI.Z_PK AS _id", "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                        "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE"},
                " ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ",
                new String[0], "zvisit.zdaynumber LIMIT 1")) {
            // Coordinates are checked only on the first row; a later row with valid coordinates is
            // not considered.
            if (c != null && c.moveToNext()
                    && CoordinateValidator.isValid(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")),
                    c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")))) {
                return c.getInt(c.getColumnIndex("_id"));
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return -1;
    }

    /**
     * -1 marks the converted start and end days as not yet computed; the date setters reset them
     * to -1.
     */
    private long startDayCache = -1;
    private long endDayCache= -1;

    /**
     * -1 marks a trip not yet saved; saveTrip writes Z_PK only when this is positive.
     */
    public int pk = -1;

    /**
     * Current day, counted from 1; getCurrentDate matches it against a counter that starts at 1.
     */
    public int dayNumber = 1;

    /**
     * Current period within the day; setCurrentPeriod accepts only values above 0.
     */
    public int period = 1;

    /**
     * Epoch millis at construction; saveTrip and fillFromCursor convert it on the way out and back
     * in.
     */
    public long createdAt = System.currentTimeMillis();

    @Deprecated
    public String legacyName;

    public String name = "";

    public boolean shouldShare = true;

    public boolean shareIncludePictures = true;

    public boolean shareIncludeNotes = true;

    public boolean shouldPublish = true;

    public boolean isMain = false;

    public boolean hasVisits = false;

    public boolean hasVisitsOnly = false;

    public boolean hasVisitsInCd = false;

    public String webPage = "";

    /**
     * Trip length in milliseconds, read by getDurationDays.
     */
    public long duration;

    public boolean isTemplate;

    /**
     * Written to ZUSERID by saveTrip but not read back by fillFromCursor.
     */
    public int userId = -1;

    /**
     * -1 means no share id; saveTrip writes it whatever its value.
     */
    public int shareId = -1;

    /**
     * Only a positive guide id is written as-is; otherwise ZGUIDE is resolved from the selected
     * guide.
     */
    public int guideId = -1;

    /**
     * Rows with ZISACTIVE other than 1 are skipped by queryMainTrip and queryTemplates.
     */
    public boolean isActive = false;

    /**
     * ZTRIP.ZLOCKED: the trip's visits may not be deleted.
     */
    public boolean isReadOnly;

    /**
     * ZVOYAGE.ZTRAVELTYPE of the voyage whose main trip this is (ZVOYAGE.ZMAINTRIP = ZIDSHARE);
     * null for a trip of no voyage.
     */
    public String tripType;

    /**
     * Set when the trip's dates are changed in the settings.
     */
    public boolean datesModified;

    public boolean needsUpdate;

    /**
     * The day whose accommodation the planner gives a day that has none of its own: the first.
     */
    public int defaultHotelDay = 1;

    /**
     * Random from construction, so saveTrip's UUID fallback applies only when this is later set to
     * null.
     */
    public String localId = TextUtils2.randomUuid();

    /**
     * Raw stored end date; 0 means none, which hasDates and getEndDay both check.
     */
    public long endDate = 0;

    /**
     * Sets the date and forces getEndDay to convert it again on its next call.
     */
    public final void setEndDate(long endDate) {
        this.endDate = endDate;
        endDayCache = -1;
    }

    public long startDate = 0;

    public final void setStartDate(long startDate) {
        this.startDate = startDate;
        startDayCache = -1;
    }

    /**
     * Whole days in duration, counted modulo 365, plus one when hours or minutes are left over;
     * for example, 2 days 3 hours gives 3, while 2 days 30 seconds gives 2.
     */
    public final int getDurationDays() {
        long millis = duration;
        // The modulo means a duration of 366 days yields 1 before rounding up.
        int days = (int) ((millis / (1000 * 60 * 60 * 24)) % 365);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int res = days;
        // Seconds alone never round up, since only hours and minutes are tested.
        if (hours > 0 || minutes > 0) {
            res++;
        }
        return res;
    }

    /**
     * Number of calendar days the trip spans, inclusive of both ends; with either day missing it
     * falls back to 3.
     */
    public final double getTotalDays() {
        long s = getStartDay(), e = getEndDay();
        // getStartDay and getEndDay return -1 when no date is set, which fails these checks.
        final boolean hasTripDates = s >= 1 && e >= 1;
        if(!hasTripDates){
            return 3;
        }
        // One is added so that both ends count: if the helper reports 4 days between the dates,
        // the total is 5.
        double total = Math.round(DateUtil.daysBetweenAbs(s, e) + 1.0);
        return total;
    }

    /**
     * Converts startDate once and caches it; with startDate at 0 or below it returns -1 and caches
     * nothing.
     */
    public final long getStartDay() {
        // The conversion uses the same flag as the createdAt read in fillFromCursor.
        if (startDayCache == -1 && startDate > 0) {
            startDayCache = DateUtil.convertTimeZone(startDate, true);
        }
        return startDayCache;
    }

    public final long getEndDay() {
        if (endDayCache ==-1 && endDate > 0) {
            endDayCache = DateUtil.convertTimeZone(endDate, true);
        }
        return endDayCache;
    }

    /**
     * Checks the stored dates directly, not the cached converted days.
     */
    public final boolean hasDates() {
        return startDate > 0 && endDate > 0;
    }

    public final boolean hasDatesAndVisits() {
        return startDate > 0 && endDate > 0 && hasVisits;
    }

    /**
     * Calendar date of the current day number: midnight of the start day plus dayNumber minus 1
     * days, or null when the day number lies outside 1 to getTotalDays or anything throws.
     */
    public final Date getCurrentDate() {
        try {
            // A trip without a start day has no date for any of its days.
            if (getStartDay() < 1) {
                return null;
            }
            // Uses the device's default time zone and locale when zeroing the time of day.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(getStartDay());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // With dayNumber 3 the loop returns on the third pass, after adding two days to the
            // start.
            int count =0;
            double daysBetween= getTotalDays();
            // getTotalDays is 3 when the trip lacks an end day, so day numbers above 3 then give
            // null.
            while(count<daysBetween){
                count++;

                int currentDay = count;
                if (currentDay == dayNumber) {
                    return c.getTime();
                }
                c.add(Calendar.DAY_OF_MONTH, 1);

            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Same cached lookup as getCurrent.
     */
    public static Trip fetchCurrent(DatabaseAccess accessDetails) {
        return loadCurrent(accessDetails, true);
    }
}
