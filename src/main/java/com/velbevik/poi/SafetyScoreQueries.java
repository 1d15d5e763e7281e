/*
 * Imports safety-score points from GeoJSON and reads them back from the ZSAFETYSCORE table for the
 * map. importGeoJson saves the score filters, then one SafetyScore per feature with a valid point,
 * and commits the IndexImporter batch at the end. queryScoresInView and queryScoresInArea return
 * open cursors over the points in a bounding box, each joined to the score of the selected filter
 * and to a packed string of all its non-composite scores. findNearestScore picks the single
 * closest point within 5000 m as a MapMarker, whose id is the rowid that getScoreCoordinate turns
 * back into a coordinate.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.entity2.SafetyScore;
import com.velbevik.dao.entity2.ScoreFilter;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.util.AngleUtil;
import com.velbevik.util.CoordinateValidator;
import com.skobbler.ngx.SKCoordinate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.geo.GeoPoint;

public final class SafetyScoreQueries {


    /**
     * Saves go through the shared IndexImporter and are committed only by the commit call after
     * the loop.
     */
    public static void importGeoJson(JSONArray jsonArray, ProgressListener progressListener, DatabaseAccess databaseAccess) {
        if (jsonArray != null && jsonArray.length() > 0) {
            Integer.valueOf(jsonArray.length());
        }
        // Filters are saved before any score so that score rows and filters come from the same
        // import.
        ScoreFilter.saveAll(IndexImporter.getInstance(databaseAccess.context));
        for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
            if (progressListener != null && !progressListener.isCancelled()) {
                break;
            }
            try {
                // Each feature is parsed in its own try, so a malformed one is logged and skipped
                // without ending the import.
                final JSONObject jsonObject = jsonArray.optJSONObject(i);
                // The "properties" object is read as a JSON string and mapped onto SafetyScore by
                // the shared mapper.
                final SafetyScore safetyScore = BaseRepository.getMapper().readValue(jsonObject.optString("properties"), SafetyScore.class);
                final JSONObject geometry = jsonObject.optJSONObject("geometry");
                if (geometry != null) {
                    // GeoJSON coordinates are [longitude, latitude]
                    final JSONArray coordinates = geometry.optJSONArray("coordinates");
                    // Only a pair of exactly two numbers is taken as a point; other shapes leave
                    // the coordinates from the properties mapping.
                    if (coordinates != null && coordinates.length() == 2) {
                        safetyScore.latitude= coordinates.optDouble(1);
                        safetyScore.longitude= coordinates.optDouble(0);
                    }
                    // Features failing CoordinateValidator are dropped.
                    if (CoordinateValidator.isValidCoordinate(safetyScore.latitude, safetyScore.longitude)) {
                        IndexImporter.getInstance(databaseAccess.context).saveOptionally(safetyScore, false);
                    }
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
        try {
            // Also runs when the loop ended early.
            IndexImporter.getInstance(databaseAccess.context).commit();
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }


    /**
     * Returns null for a missing or out-of-bounds point or a failed query; otherwise the caller
     * owns and must close the cursor.
     */
    public static Cursor queryScoresInView(final GeoPoint geoPoint, final DatabaseAccess databaseAccess) {
        if (geoPoint == null || !geoPoint.isInBounds()) {
            return null;
        }
        try {
            // The box spans 5000.0 around the given point.
            final BoundingBox boundingBox = GeoUtils.toBoundingBox(geoPoint, 5000.0);
            // ZSS_ZSCORE is the score of the filter with zisselected=1, and ZSS_COMPOSITE_TITLE
            // shows the city when the district is 'Overall'. ZBALOON_DATA packs each non-composite
            // score as filter id, score and position joined by '---###---', with group_concat's
            // default comma between scores. Box limits are inclusive through BETWEEN.
            return databaseAccess.rawQuery(" select ZSAFETYSCORE.rowid as ROW_ID, ZSAFETYSCORE.ZLATITUDE as ZSS_ZLATITUDE, ZSAFETYSCORE.ZLONGITUDE as ZSS_ZLONGITUDE, ZSCORE.zscore as ZSS_ZSCORE, ZSAFETYSCORE.ZIDMTRIP as _id, ZSAFETYSCORE.ZDISTRICT as ZSS_ZDISTRICT, ZSAFETYSCORE.ZCOMPOSITESCORE as ZSS_ZCOMPOSITESCORE, (case when  ZSAFETYSCORE.zDistrict=='Overall'  then ZSAFETYSCORE.zcity else ZSAFETYSCORE.zDistrict end)  as ZSS_COMPOSITE_TITLE, ZSAFETYSCORE.ZPROVINCE as ZSS_ZPROVINCE, ZSAFETYSCORE.ZCITY as ZSS_ZCITY, ZSAFETYSCORE.ZCOUNTRY as ZSS_ZCOUNTRY, (select group_concat(   ZSCOREFILTER.zidmtrip  || '---###---' || ZSCORE.ZSCORE  || '---###---' || ZSCOREFILTER.ZPOSITION  ) from ZSCORE  left join ZSCOREFILTER on ZSCOREFILTER.zname=zscore.zname  where  ZSCORE.ZNAME!='Composite' and  ZSCORE.ZSAFETYSCORE  = ZSAFETYSCORE.ZIDMTRIP  order by ZSCOREFILTER.ZPOSITION asc  ) as ZBALOON_DATA from ZSAFETYSCORE   left join ZSCOREFILTER on ZSCOREFILTER.zisselected=1  left join ZSCORE on ZSCORE.ZSAFETYSCORE = ZSAFETYSCORE.zidmtrip and ZSCOREFILTER.zname=ZSCORE.zname  where  ZSAFETYSCORE.ZLATITUDE BETWEEN      " + boundingBox.minLatitude + " AND  " + boundingBox.maxLatitude + " AND ZSAFETYSCORE.zlongitude BETWEEN      " + boundingBox.minLongitude + " AND  " + boundingBox.maxLongitude, (String[])null);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }


    /**
     * Returns null when no box is given and none is selected, or when the query throws; the caller
     * closes the returned cursor.
     */
    public static Cursor queryScoresInArea(BoundingBox boundingBox, final DatabaseAccess databaseAccess) {
        try {
            if (boundingBox == null) {
                // A null argument falls back to the stored selected bounds.
                boundingBox = BoundingBox.loadSelectedBounds(databaseAccess);
            }
            if (boundingBox == null) {
                return null;
            }
            // Same columns as queryScoresInView, bounded by this box instead of one built around a
            // point.
            return databaseAccess.rawQuery(" select ZSAFETYSCORE.rowid as ROW_ID, ZSAFETYSCORE.ZLATITUDE as ZSS_ZLATITUDE, ZSAFETYSCORE.ZLONGITUDE as ZSS_ZLONGITUDE, ZSCORE.zscore as ZSS_ZSCORE, ZSAFETYSCORE.ZIDMTRIP as _id, ZSAFETYSCORE.ZDISTRICT as ZSS_ZDISTRICT, ZSAFETYSCORE.ZCOMPOSITESCORE as ZSS_ZCOMPOSITESCORE, (case when  ZSAFETYSCORE.zDistrict=='Overall'  then ZSAFETYSCORE.zcity else ZSAFETYSCORE.zDistrict end)  as ZSS_COMPOSITE_TITLE, ZSAFETYSCORE.ZPROVINCE as ZSS_ZPROVINCE, ZSAFETYSCORE.ZCITY as ZSS_ZCITY, ZSAFETYSCORE.ZCOUNTRY as ZSS_ZCOUNTRY, (select group_concat(   ZSCOREFILTER.zidmtrip  || '---###---' || ZSCORE.ZSCORE  || '---###---' || ZSCOREFILTER.ZPOSITION  ) from ZSCORE  left join ZSCOREFILTER on ZSCOREFILTER.zname=zscore.zname  where  ZSCORE.ZNAME!='Composite' and  ZSCORE.ZSAFETYSCORE  = ZSAFETYSCORE.ZIDMTRIP  order by ZSCOREFILTER.ZPOSITION asc  ) as ZBALOON_DATA from ZSAFETYSCORE   left join ZSCOREFILTER on ZSCOREFILTER.zisselected=1  left join ZSCORE on ZSCORE.ZSAFETYSCORE = ZSAFETYSCORE.zidmtrip and ZSCOREFILTER.zname=ZSCORE.zname  where  ZSAFETYSCORE.ZLATITUDE BETWEEN      " + boundingBox.minLatitude + " AND  " + boundingBox.maxLatitude + " AND ZSAFETYSCORE.zlongitude BETWEEN      " + boundingBox.minLongitude + " AND  " + boundingBox.maxLongitude, (String[])null);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    public static MapMarker findNearestScore(double lat, double lon, DatabaseAccess db) {
        // Skips the query entirely when Subject reports no safety score.
        if (!Subject.hasSafetyScore(db)) {
            return null;
        }
        try {
            final String filter = Subject.safetyScoreQuery();
            // The point's trigonometric values are computed here once and inlined as numbers,
            // while the per-row sines and cosines come from stored columns.
            final double cosLat = Math.cos(AngleUtil.toRadians(lat));
            // Cosine of the angular distance to the given point; larger means nearer
            final String proximity = "(" + Math.sin(AngleUtil.toRadians(lat)) + "*ZSAFETYSCORE.ZSINLAT+" + cosLat
                    + "*ZSAFETYSCORE.ZCOSLAT*(" + Math.cos(AngleUtil.toRadians(lon)) + "*ZSAFETYSCORE.ZCOSLON+"
                    + Math.sin(AngleUtil.toRadians(lon)) + "*ZSAFETYSCORE.ZSINLON))";
            Cursor cursor=null;
            try {
                 cursor = db.rawQuery(" select ZSAFETYSCORE.rowid as ROW_ID, ZSAFETYSCORE.ZLATITUDE as ZSS_ZLATITUDE, ZSAFETYSCORE.ZLONGITUDE as ZSS_ZLONGITUDE, ZSCORE.zscore as ZSS_ZSCORE, ZSAFETYSCORE.ZIDMTRIP as _id, ZSAFETYSCORE.ZDISTRICT as ZSS_ZDISTRICT, ZSAFETYSCORE.ZCOMPOSITESCORE as ZSS_ZCOMPOSITESCORE, (case when  ZSAFETYSCORE.zDistrict=='Overall'  then ZSAFETYSCORE.zcity else ZSAFETYSCORE.zDistrict end)  as ZSS_COMPOSITE_TITLE, ZSAFETYSCORE.ZPROVINCE as ZSS_ZPROVINCE, ZSAFETYSCORE.ZCITY as ZSS_ZCITY, ZSAFETYSCORE.ZCOUNTRY as ZSS_ZCOUNTRY from ZSAFETYSCORE   left join ZSCOREFILTER on ZSCOREFILTER.zisselected=1  left join ZSCORE on ZSCORE.ZSAFETYSCORE = ZSAFETYSCORE.zidmtrip and ZSCOREFILTER.zname=ZSCORE.zname  where  ("
                         + filter + ")>0 order by  " + proximity + " desc limit 1 ", (String[])null);
                if (cursor != null) {
                    // The nearest row is still rejected when it is over 5000 m away by
                    // GeoUtils.distanceMeters; a row 4,999 m away is accepted, one 5,001 m away
                    // gives null.
                    if (cursor.moveToFirst() && !(GeoUtils.distanceMeters(lat, lon, CursorReader.readDouble(cursor, "ZSS_ZLATITUDE"), CursorReader.readDouble(cursor, "ZSS_ZLONGITUDE")) > 5000.0)) {
                        final MapMarker marker = new MapMarker(CursorReader.readDouble(cursor, "ZSS_ZLATITUDE"), CursorReader.readDouble(cursor, "ZSS_ZLONGITUDE"));
                        // priority holds the composite score, count the selected filter's score,
                        // detail the title and id the rowid used by getScoreCoordinate.
                        marker.priority = DatabaseAccess.getIntColumn(cursor, "ZSS_ZCOMPOSITESCORE");
                        marker.count = DatabaseAccess.getIntColumn(cursor, "ZSS_ZSCORE");
                        marker.detail = CursorReader.readText(cursor, "ZSS_COMPOSITE_TITLE");
                        marker.id = DatabaseAccess.getIntColumn(cursor, "ROW_ID");
                        return marker;
                    }

               }
            } finally {
                // Closed on every path, including after the marker has been returned.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }


    /**
     * rowId is the ROW_ID column returned by the other queries, as kept in MapMarker.id.
     * Returns null when no row has that rowid or the query throws. The cursor is closed here.
     */
    public static SKCoordinate getScoreCoordinate(final int rowId, final DatabaseAccess databaseAccess) {
        try {
            // rowId is an int, so its text can only be digits with an optional minus sign.
            final Cursor cursor = databaseAccess.rawQuery(" select  ZSAFETYSCORE.ZLATITUDE as ZSS_ZLATITUDE, ZSAFETYSCORE.ZLONGITUDE as ZSS_ZLONGITUDE from ZSAFETYSCORE   where  ZSAFETYSCORE.rowid=".concat(String.valueOf(rowId)), (String[])null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return GeoPoint.create(CursorReader.readDouble(cursor, "ZSS_ZLATITUDE"), CursorReader.readDouble(cursor, "ZSS_ZLONGITUDE"));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return null;
    }

}
