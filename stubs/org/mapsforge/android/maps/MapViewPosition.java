// Stand-in for MapViewPosition of the old mapsforge library (the name the code uses next to its short name b_2).
package org.mapsforge.android.maps;

/**
 * The map view's centre and zoom level.
 */
public class MapViewPosition extends b_2 {

    MapViewPosition(MapView mapView) {
        super(mapView);
    }

    /** Sets the zoom level. */
    public void setZoomLevel(byte zoomLevel) {
        a(zoomLevel);
    }
}
