/*
 * Queries user-related POIs for a POI id passed in the extra argument.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.query.UserPoiRelations;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

public final class IntegerCursor implements CursorSource {
    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        // extra must be a non-null Integer: null fails with a NullPointerException on unboxing,
        // and any other type fails with a ClassCastException, and neither is caught here.
        int poiId = (Integer) extra;
        return UserPoiRelations.queryRelatedPois(poiId, withDetailedData, dbAccess);
    }
}
