/*
 * Looks up the contact details of one point of interest in ZBOOKINGINFO and returns them as a
 * TextTriple or null.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

public final class ContactLookup {
    
    /**
     * Matches only rows with at least one non-empty phone, website or email. The first such row
     * fills first with the email, second with the phone and third with the website. Returns null
     * for a non-positive id, for no match, or for a failed query.
     */
    public static TextTriple findContact(int poiId, DatabaseAccess c) {
        if (poiId <= 0) return null;
        TextTriple text = null;

        String where = " AND ((ZPHONE is not null AND ZPHONE != '') OR " +
                "(ZWEBSITE is not null AND ZWEBSITE != '') OR " +
                "(ZEMAIL is not null AND ZEMAIL != '') ) ";
        String sql = "SELECT ZPHONE,ZWEBSITE,ZEMAIL" +
                " FROM ZBOOKINGINFO" +
                " WHERE  ZPOI =" + poiId + where;

        try (Cursor cursor = c.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                text = new TextTriple();
                text.second = cursor.getString(0);
                text.third = cursor.getString(1);
                text.first = cursor.getString(2);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return text;
    }
}
