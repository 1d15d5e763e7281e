package com.velbevik.expense;

import android.content.ContentValues;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class ExpenseCategoryRelation {

    /**
     * Inserts one ZPMCRELATION row linking a category id to a trip. Returns false when an
     * exception is thrown or insertOrReplace does not return a positive value.
     */
    public static boolean saveExpenseCategoryRelation(DatabaseAccess db, JSONObject json, int tripId) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZEXPENSECATEGORY", Integer.valueOf(json.optInt("id")));
            values.put("ZVOYAGEID", Integer.valueOf(tripId));
            // Stored as 1 or 0 because the column holds an integer flag.
            values.put("ZACTIVE", Integer.valueOf(json.optBoolean("active") ? 1 : 0));
            return db.insertOrReplace("ZPMCRELATION", values) > 0;
        } catch (Exception err) {
            ExceptionReporter.logException(err, false);
            return false;
        }
    }
}
