/*
 * Writes and reads the rows in ZUSER_POI_RELATIONS that link a shared list to its POIs.
 * insertRelation adds one link together with its position. queryRelatedPois returns the active,
 * not hidden POIs for a share id, ordered by that position, either as a slim id-and-type cursor or
 * as a richer one with symbol, translated name and picture. Both catch every Throwable, log it and
 * report failure as false or null.
 */
package com.velbevik.dao.query;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

public final class UserPoiRelations {

    /**
     * Success means insertRecord returned a positive row id; a failure or a thrown error both give
     * false.
     */
    public static boolean insertRelation(int shareId, int placeId, int position, DatabaseAccess dbAccess) {
        boolean successful = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put("ZPOI_SHARE_ID", shareId);
            cv.put("ZPOI_ID_MTRIP_RELATION", placeId);
            cv.put("ZPOSITION", position);
            successful = dbAccess.insertRecord("ZUSER_POI_RELATIONS", cv) > 0;
        }catch (Throwable  e){
            ExceptionReporter.logException(e, false);
        }
        return successful;
    }

    /**
     * The caller owns the returned cursor and must close it; null means either an invalid id or a
     * logged failure.
     */
    public static Cursor queryRelatedPois(int sharedId, boolean threeDTSSonly, DatabaseAccess dbAccess) {
        // Share ids of zero or below count as absent and give null without touching the database.
        if (sharedId <= 0) {
            return null;
        }

        try {
            // Only the full query in the else branch uses this language code, to join POI
            // translations for the name column.
            String lang = AppSettings.getLanguageCode(dbAccess.context);
            if (threeDTSSonly) {
                // sharedId is an int, so splicing it into the SQL adds only digits.
                return dbAccess.rawQuery("SELECT  ZPOI.z_pk AS _id, ZSUBJECT.ZTYPE AS ZTYPE FROM ZUSER_POI_RELATIONS left join zguide on zguide.zisselected=1 "
                        + " LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip"
                        + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject "
                        + " WHERE  ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " + sharedId
                        + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " order by ZUSER_POI_RELATIONS.zposition asc", null);
            } else {
                return dbAccess.rawQuery("SELECT  ZPOI.z_pk AS _id, zsubject.zsymbol AS ZSYMBOL, " + PoiQueries.poiNameColumn() + ", ZSUBJECT.ZTYPE AS ZTYPE "
                        + ", ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZA_ZIDSHARE,ZPOI.zidmtrip AS ZA_ZIDMTRIP,PICTUREMTRIP.zimagefilename  ZA_ZPICTURE "
                        + "FROM ZUSER_POI_RELATIONS left join zguide on zguide.zisselected=1 "
                        + " LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip "
                        + "LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject "
                        + " left join   zpicture PICTUREMTRIP ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = PICTUREMTRIP.zpoi "
                        + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang) 
                        + " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " + sharedId
                        + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " order by ZUSER_POI_RELATIONS.zposition asc", null);
            }
        }
        catch(Throwable  e){
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

}
