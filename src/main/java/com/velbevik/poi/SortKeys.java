/*
 * Looks up a sort key's display name in the database, preferring the translation for the current
 * language.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

/**
 * Utility for resolving SORT KEY names.
 */
public final class SortKeys {

    /**
     * The sort key is passed as a bound argument. The language code from settings feeds the
     * translation join, and the guide join only picks up the selected guide.
     */
    public static String getSortKeyName(final String sortKey, final DatabaseAccess db) {
        final String languageCode = AppSettings.getLanguageCode(db.context);
        try (final Cursor cursor = db.rawQuery(
                " SELECT " + PoiQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname") +
                        " FROM ZSORTKEY " +
                        " left join zguide on zguide.zisselected=1 " +
                        SqlFragments.sortKeyTranslationJoin(languageCode) +
                        " WHERE ZSORTKEY.ZSORTKEY= ? ",
                new String[]{
                        sortKey
                })) {
            // Only the first matching row is read. A missing row or any error gives null, so
            // callers must handle null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }
}
