/*
 * Base for balloon maps that makes the overlay which raised a balloon the map's tap handler and
 * refreshes overlays on a long press. Both do nothing before a map exists.
 */
package com.velbevik.view.fragment.map.balloon;

import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.overlay.ItemOverlay2;

import org.mapsforge.android.maps.overlay.OverlayItem;

abstract class OverlayMapFragment<MAP extends BaseMapView>
        extends BaseMapFragment<MAP> implements BaseMapView.MapListener {

    @Override
    public void onBalloonRequested(OverlayItem e, AirportPoint selected, ItemOverlay2 sourceOverlay) {
        if (map == null) {
            return;
        }
        map.setTapHandler(sourceOverlay);
    }

    @Override
    public void onItemLongPress(AirportPoint selected) {
        if (map == null) {
            return;
        }
        map.refreshOverlays();
    }
}
