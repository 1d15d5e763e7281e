/*
 * Queries POI ids using an optional location fixed at construction, and converts the Android
 * Location to a mapsforge GeoPoint for the query.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public final class LocationCursor implements CursorSource {
    /**
     * May be null; the query then receives null in place of a GeoPoint.
     */
    private Location location;

    /**
     * Stores the reference as given, so later changes to the same Location object affect later
     * queries.
     */
    public LocationCursor(Location location) {
        this.location = location;
    }

    @Override
    public Cursor queryCursor(int tripId, int accommodationId, TripMeta dbTripId, int dayId, String tourId, Date date,
                              Date toDate, String lang, int list, int tripType, String filter, boolean liker,
                              boolean withDetailedData, Object extra, ArrayList<Integer> poiTypeIdsFilter,
                              DatabaseAccess dbAccess) {
        // A new GeoPoint is built on every call from the current location, so no conversion result
        // is cached.
        GeoPoint gpAddressLocation = null;
        if (location != null) {
            gpAddressLocation = new GeoPoint(location);
        }
        Cursor poisCursor = Poi.queryPoiIds(lang, gpAddressLocation, withDetailedData, dbAccess);
        return poisCursor;
    }
}
