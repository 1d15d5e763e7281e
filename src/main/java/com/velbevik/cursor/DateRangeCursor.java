/*
 * Produces a cursor of POIs for a date range when the tour id is one of two date keys, and
 * otherwise runs a plain related-POI query. For the date keys it loads scheduled POIs, turns each
 * row into a Poi object, filters and sorts them in memory, then copies them into a MatrixCursor
 * whose columns come from DistanceDateSource. Any exception is logged and yields null.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.util.DateUtil;
import com.velbevik.view.sort.PoiComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class DateRangeCursor implements CursorSource {
    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        try {
            boolean isOfflineMode;
            ArrayList<Poi> listData = new ArrayList<>();
            // extra is used as the starting point only when it is a Location, so any other value,
            // including null, passes null to the query.
            Location startingPoint = extra instanceof Location ? (Location) extra : null;
            // The key match ignores case, so TRIP_DATES also takes this branch.
            if ("ac_date".equalsIgnoreCase(tourId) || "trip_dates".equalsIgnoreCase(tourId)) {
                // If either date is null, no query runs and the method still returns an empty
                // cursor with the full column set, not null.
                if (date != null && toDate != null) {
                    Cursor tempCursor = Poi.queryScheduledPois(lang, accommodationId, tourId, date, toDate, startingPoint, withDetailedData, dbAccess);
                    isOfflineMode = MapManager.obtain(dbAccess.context).offlineMode;
                    // The range length is computed once and shared by every Poi built below.
                    double duration = DateUtil.daysBetween(date.getTime(), toDate.getTime());
                    // Build a POI for each row, skipping those without a first open date
                    while (tempCursor != null && tempCursor.moveToNext()) {
                        Poi dataObject = Poi.createFromCursor(duration, date, toDate, isOfflineMode,
                                tempCursor, withDetailedData, dbAccess);
                        if (dataObject.firstOpenDate != null) {
                            listData.add(dataObject);
                        }
                    }
                    // Sort
                    Collections.sort(listData, new PoiComparator());
                    CommonUtils.closeCursor(tempCursor);
                }
                MatrixCursor stateCursor = DistanceDateSource.createColumnsCursor();
                for (Poi poiObject : listData) {
                    // getValues must yield its values in the same column order as
                    // createColumnsCursor, or the rows will be misaligned.
                    stateCursor.addRow(poiObject.getValues());
                }
                return stateCursor;
            } else {
                return Poi.queryRelatedPois(accommodationId, lang, tourId, dbAccess);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }
}
