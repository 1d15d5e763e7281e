/*
 * Geographic point carrying a list index and an enabled flag alongside its latitude and longitude.
 */
package com.velbevik.poi;

public final class IndexedPoint extends org.mapsforge.geo.GeoPoint {

    public int index;
    public boolean enabled;


    public IndexedPoint(int index, double latitude, double longitude, boolean enabled) {
        super(latitude, longitude);
        this.index = index;
        this.enabled = enabled;
    }

}
