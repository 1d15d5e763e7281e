/*
 * Stores a user's star rating per point of interest and reports ratings not yet sent as
 * suggestions. loadUnsuggestedRatings selects the unsent ratings for one city SKU as JSON, and
 * markRatingsSuggested flags unsent ratings for that SKU as sent. saveRating inserts or replaces a
 * rating keyed by POI id. The SKU is quoted into SQL with its single quotes doubled, while the POI
 * lookup uses a bound argument.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserRating {

    public float rating;
    public int poiId;

    /**
     * Returns only ratings of POIs in the city whose ZSKU equals place_sku, with a positive POI id
     * and a flag of 0 or null. The poiId argument is written into each object's iphone_poi_id
     * field. A row whose JSON fails is logged and skipped.
     */
    public static JSONArray loadUnsuggestedRatings(DatabaseAccess databaseAccess, String place_sku, String poiId) {
        JSONArray ratingsArray = new JSONArray();
        try(Cursor cursor = databaseAccess.queryWithOrder("ZUSERRATING",
                " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip  LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP ",
                new String[]{"ZUSERRATING.zrating", "ZPOI.zidmtrip"},
                "zcity.ZSKU ='" + String.valueOf(place_sku).replace("'", "''")
                        + "'  AND (ZUSERRATING.ZALREADYSUGGESTED=0  OR ZUSERRATING.ZALREADYSUGGESTED is null)  AND ZPOI.zidmtrip>0 ",
                null,null)) {
            while (cursor !=null && cursor.moveToNext()) {
                try {
                    UserRating userRating = new UserRating();
                    userRating.rating = cursor.getFloat(0);
                    userRating.poiId = cursor.getInt(1);
                    ratingsArray.put(new JSONObject(userRating.toSuggestionJson(poiId)));
                } catch (JSONException jsonException) {
                    ExceptionReporter.logException(jsonException, false);
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return ratingsArray;
    }

    private String toSuggestionJson(String placeSkuId) {
        JSONObject ratingObj = new JSONObject();
        try {
            ratingObj.put("value", (double) rating);
            ratingObj.put("poi_id", poiId);
            ratingObj.put("iphone_poi_id", placeSkuId);
            return ratingObj.toString();
        } catch (JSONException e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Sets the flag to 1 on unsent ratings whose POI belongs to the city with this SKU. Returns
     * true only if at least one row changed, and false when none changed or an error occurred.
     */
    public static boolean markRatingsSuggested(DatabaseAccess databaseAccess,  String place_sku) {
        int updateCount = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("ZALREADYSUGGESTED", 1);
            updateCount = databaseAccess.update("ZUSERRATING",
                    "(ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null) AND ZUSERRATING.ZPOI IN  ( select ZPOI.zidmtrip  FROM ZUSERRATING  LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip  LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP  WHERE  zcity.ZSKU ='"
                            + String.valueOf(place_sku).replace("'", "''") + "')", values);
        } catch (Throwable ignored) {
            ExceptionReporter.logException(ignored, false);
            return false;
        }
        return updateCount > 0;
    }


    /**
     * Returns 1 after inserting a first rating, -1 when a rating for the POI already existed, and
     * -9 on any error. An update keeps the row's current suggestion flag, so a changed rating that
     * was already sent is not reported again. ZCREATEDAT is stored in seconds.
     */
    public static int saveRating(DatabaseAccess databaseAccess, int poiId, float rating) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZRATING", rating);
            values.put("ZPOI", poiId);
            values.put("ZCREATEDAT", System.currentTimeMillis()/1000);
            if (hasRatingForPoi(databaseAccess, poiId)) {
                int update = databaseAccess.update("ZUSERRATING", "ZPOI=" + poiId, values);
                // If the update touched no row, the values are inserted without a
                // ZALREADYSUGGESTED value, which the load query still treats as unsent.
                if (update <=0) {// insert
                    databaseAccess.insertRecord("ZUSERRATING", values);
                }
                return -1;
            } else {
                values.put("ZALREADYSUGGESTED", false);
                databaseAccess.insertRecord("ZUSERRATING", values);
                return 1;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return -9;
        }
    }

    /**
     * Any query failure reads as no rating, so saveRating then inserts a new row.
     */
    private static boolean hasRatingForPoi(DatabaseAccess databaseAccess, int poiId) {
        try (Cursor cursor = databaseAccess.queryFirst("zuserrating", new String[]{
                "z_pk"}, "ZPOI=?", new String[]{String.valueOf(poiId)})) {
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }
}
