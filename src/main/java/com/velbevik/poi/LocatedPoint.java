/*
 * Geographic point copied from an airport point, keeping its name as the label and its isLocated
 * flag.
 */
package com.velbevik.poi;

import android.location.Location;

import com.velbevik.osm.bounds.AirportPoint;

public final class LocatedPoint extends org.mapsforge.geo.GeoPoint {

    public String label;
    public boolean visible4;


    public LocatedPoint(AirportPoint ap) {
        super(ap.getLatitude(), ap.getLongitude());
        this.label = ap.name;
        this.visible4 = ap.isLocated;
    }


    @Override
    public final void setFromLocation(Location loc) {
        // A null location is ignored, leaving the previous coordinates in place.
        if (loc == null)
            return;
        setLatitude(loc.getLatitude());
        setLongitude(loc.getLongitude());
    }
}
