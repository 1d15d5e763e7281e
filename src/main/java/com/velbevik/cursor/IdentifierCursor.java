/*
 * Looks up related tour POIs for an id carried in the extra argument.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;
import java.util.Date;

public final class IdentifierCursor implements CursorSource {
    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        // extra may be any object, and TextUtils2.toIntOrMinusOne turns it into an int; every
        // argument other than extra, withDetailedData and dbAccess is ignored.
        int identifier = TextUtils2.toIntOrMinusOne(extra);
        return Poi.queryRelatedTourPois(identifier, withDetailedData, dbAccess);
    }
}
