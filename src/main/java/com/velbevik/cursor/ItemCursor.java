/*
 * Delegates to TripVisitDao.queryVisitsForDay and returns its cursor unchanged.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.TripMeta;
import com.velbevik.poi.TripVisitDao;

import java.util.ArrayList;
import java.util.Date;

public final class ItemCursor implements CursorSource {
    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {

        // Only list, tripId, dayId and liker are forwarded, in that order, and the dates, language
        // and filters are ignored.
        Cursor cursor = TripVisitDao.queryVisitsForDay(list, tripId, dayId,
                liker, dbAccess);
        return cursor;
    }
}
