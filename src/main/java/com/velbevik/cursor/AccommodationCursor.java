/*
 * Serves a fixed one-row cursor that describes an accommodation, built from the ids given at
 * construction rather than from any database query.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;
import java.util.Date;

public final class AccommodationCursor implements CursorSource {
    private final int accommodationId;
    private final int shareId;

    public AccommodationCursor(int accommodationId, int shareId) {
        this.accommodationId = accommodationId;
        this.shareId = shareId;
    }

    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        try {
            // Single row: the accommodation id, its share id and its type
            MatrixCursor stateCursor = new MatrixCursor(new String[]{"_id", "ZA_ZIDSHARE", "ZTYPE"}, 1);
            // this. is needed because the accommodationId parameter shadows the field, and the row
            // must carry the id from the constructor, so every query argument is ignored.
            stateCursor.addRow(new Object[]{this.accommodationId, this.shareId, "accommodation"});
            return stateCursor;
        } catch (Exception ex) {
            // A failure is logged without being rethrown, and the caller gets null instead of a
            // cursor, so callers must check for null.
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }
}
