// Stand-in for MapPosition of the old mapsforge library (short name a.a.b_2): a map centre and zoom level.
package org.mapsforge.a.a;

import org.mapsforge.geo.GeoPoint;

/**
 * A map centre and zoom level.
 */
public class b_2 {
    /** The centre. */
    public final GeoPoint a;
    /** The zoom level. */
    public final byte b;

    public b_2(GeoPoint center, byte zoomLevel) {
        this.a = center;
        this.b = zoomLevel;
    }
}
