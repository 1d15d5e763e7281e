// Stand-in for MapPosition of the old mapsforge library: a map centre and zoom level.
package org.mapsforge.core.model;

import org.mapsforge.geo.GeoPoint;

/**
 * A map centre and zoom level.
 */
public class MapPosition {
    /** The centre. */
    public final GeoPoint geoPoint;
    /** The zoom level. */
    public final byte zoomLevel;

    public MapPosition(GeoPoint center, byte zoomLevel) {
        this.geoPoint = center;
        this.zoomLevel = zoomLevel;
    }
}
