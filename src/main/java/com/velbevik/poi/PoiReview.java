/*
 * Reads, writes and exports the user's own reviews of places in the local SQLite store. loadReview
 * joins one POI with its translated name, a review matched by any of three identifiers and the
 * user's rating. saveReview stores a new locally identified review through IndexImporter and then
 * starts a sync. exportSuggestions turns one SKU's reviews that have no remote id and were not yet
 * suggested into a JSON array, and markSuggested flags that same set so a later export skips them.
 * Exceptions are logged and reported as null, false or an empty array rather than thrown.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.entity.Review;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class PoiReview {
    /**
     * Filled by loadReview from the translated name, falling back to ZPOI.zname.
     */
    public String placeName;
    public int poiId;
    /**
     * exportSuggestions puts the user's email here and sends it as "name".
     */
    public String poiName;
    public float rating;
    public String text;
    public Date createdAt;

    /**
     * poiId is the ZPOI primary key (Z_PK), not the remote ZIDMTRIP.
     */
    public static PoiReview loadReview(int poiId, DatabaseAccess databaseAccess) {
        Cursor cursor = null;
        try {
            // The review join matches on the remote id only when it is positive, on a non-empty
            // local id, or on a positive share id. The WHERE keeps reviews whose ZIDMTRIP is 0,
            // null or empty; a POI with no review also passes, because the joined columns are then
            // null, and it yields a row with null text.
            cursor = databaseAccess.rawQuery(" SELECT "
                    + PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname")
                    + " AS " + "ZA_ZNAME" + ", ZREVIEW.ZTEXT," +
                    "ZUSERRATING.ZRATING," +
                    "ZREVIEW.ZCREATEDAT " +
                    " FROM ZPOI " + " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip", AppSettings.getLanguageCode(databaseAccess.context))
                    + " LEFT JOIN ZREVIEW ON (  ZPOI.ZIDMTRIP>0 and ZREVIEW.ZPOI = ZPOI.ZIDMTRIP ) or ( ifnull(ZREVIEW.ZPOIIDLOCAL,'')!='' and ZREVIEW.ZPOIIDLOCAL=ZPOI.ZIDLOCAL ) or (  ZPOI.ZIDSHARE>0 and ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE ) "
                    +" LEFT JOIN ZUSERRATING ON ZUSERRATING.ZPOI=ZPOI.Z_PK "
                    + " WHERE  (ZREVIEW.zidmtrip=0 OR ifnull( ZREVIEW.zidmtrip , '') = '') AND  ZPOI.Z_PK =" + poiId, (String[]) null);
            // Returned only once a first row exists; an unknown poiId or a failed query ends in
            // null.
            PoiReview review = new PoiReview();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    review.placeName = cursor.getString(0);
                    review.text = cursor.getString(1);
                    review.rating = cursor.getFloat(2);
                    // Stored in seconds; values below 2 mean no date
                    final long time = cursor.getLong(3);
                    // Example: a stored 1700 becomes a Date 1,700,000 ms after the epoch, while 0
                    // or 1 give null.
                    review.createdAt = (time < 2l)?null: new Date(time * 1000);
                    return review;
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            // Runs on every path, including the early return, so the cursor never outlives the
            // call.
            CommonUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns true only if building, saving and starting the sync all completed without throwing.
     */
    public static boolean saveReview(int poiId, String text, Context context) {
        boolean success = false;
        try {
            Review review = new Review();
            review.poiPk = poiId;
            // Null text is stored as an empty string.
            review.text = TextUtils2.emptyIfNull(text);
            review.createdAt = System.currentTimeMillis();
            review.name = context.getString(R.string.me);
            // A fresh random id marks the review as local until it has a remote id.
            review.idLocal = TextUtils2.randomUuid();
            // Saved before the sync starts so the sync can find the new row.
            IndexImporter.getInstance(context).saveOptionally(review, true);
            SyncLauncher.startDefaultSync(context);
            success = true;
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        return success;
    }

    public static JSONArray exportSuggestions(DatabaseAccess databaseAccess, String sku, final String iphonePoiId) {
        final JSONArray result = new JSONArray();
        // Selects reviews of POIs whose city has the given SKU, whose ZIDMTRIP is 0 or empty,
        // which are not yet flagged as suggested, and whose POI has a positive remote id. The SKU
        // is quoted with sqlEscapeString; a null sku becomes the text "null". Try-with-resources
        // closes the cursor.
        try (final Cursor cursor = databaseAccess.queryWithOrder("ZREVIEW", " LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP", new String[]{"ZREVIEW.ztext", "ZREVIEW.zname", "ZPOI.zidmtrip"}, " zcity.ZSKU = " + DatabaseUtils.sqlEscapeString(String.valueOf(sku)) + " AND (ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0", null, null)) {
            final TravelerInfo userInfo = AppSettings.getInstance(databaseAccess.context).getUserInfo(databaseAccess.context);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    final PoiReview poiReview = new PoiReview();
                    poiReview.text = cursor.getString(0);
                    poiReview.poiName = userInfo.email;
                    poiReview.poiId = cursor.getInt(2);
                    // Built but not read.
                    final Object sResult = JSONObject.NULL;
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("poi_id", poiReview.poiId);
                    jsonObject.put("name", poiReview.poiName);
                    jsonObject.put("text", poiReview.text);
                    jsonObject.put("iphone_poi_id", iphonePoiId);
                    // Each row becomes one object with poi_id, name, text and the same
                    // iphone_poi_id for every entry.
                    result.put(new JSONObject(jsonObject.toString()));
                } catch (JSONException e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return result;
    }

    /**
     * Uses the same review and SKU conditions as exportSuggestions, so calling it after an export
     * keeps those reviews from being exported again.
     */
    public static boolean markSuggested(DatabaseAccess databaseAccess, String sku) {
        int updated = 0;
        try {
            final ContentValues contentValues = new ContentValues();
            // Sets the flag that both methods test against 0 or null.
            contentValues.put("zalreadysuggested", "1");
            updated = databaseAccess.update("ZREVIEW", "(ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND zreview.ZPOI IN ( SELECT ZPOI.ZIDMTRIP FROM ZREVIEW LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP WHERE ZPOI.ZIDMTRIP>0 AND zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(String.valueOf(sku)) + ")", contentValues);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
        // False both on failure and when no row matched.
        return updated > 0;
    }
}
