package com.velbevik.osm.views.overlay;

import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 * Something drawn at a place on the map that can also stand alone in the map view's tap overlay.
 */
public abstract class BaseOverlay implements OverlayItem {

    /**
     * Called when the item, shown alone in the tap overlay (a balloon), is tapped.
     *
     * @return whether the tap is handled; by default it is not
     */
    public boolean onSelect() {
        return false;
    }
}
