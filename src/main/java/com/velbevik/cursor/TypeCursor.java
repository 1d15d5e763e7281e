/*
 * Answers with a one-row cursor built from a POI type id given at construction, whatever query
 * arguments are passed.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

/**
 * CursorSource implementation that returns the type of a specific POI ID.
 */
public final class TypeCursor implements CursorSource {
    private int type;

    public TypeCursor(int poi_type) {
        type = poi_type;
    }

    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, @Deprecated ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        // Single row: the id and its type
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "ZTYPE"}, 1);
        // The stored id fills _id, while ZTYPE holds whatever Poi.getSubjectType returns for that
        // id; this is the only database access, and since nothing catches here, its exceptions
        // reach the caller.
        matrixCursor.addRow(new Object[]{this.type, Poi.getSubjectType(this.type, dbAccess)});
        return matrixCursor;
    }
}
