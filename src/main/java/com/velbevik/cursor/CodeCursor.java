/*
 * Adapts the generic query call to Poi.queryTours and adds the id fixed at construction.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

public final class CodeCursor implements CursorSource {
    private final int id;

    public CodeCursor(int id) {
        this.id = id;
    }

    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        // The stored id goes in as the fourth argument, lang, accommodationId, tourId and
        // withDetailedData come from the call, and every other query argument is ignored.
        return Poi.queryTours(lang, accommodationId, tourId, id, withDetailedData, dbAccess);
    }
}
