// Stand-in for the overlay controller of the old mapsforge library: redraws a map view's overlays.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.android.maps.MapView;

/**
 * Redraws the overlays of a map view, from any thread.
 */
public class OverlayController {
    private final MapView mapView;

    public OverlayController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Redraws the overlays. */
    public void redraw() {
        mapView.l();
    }
}
