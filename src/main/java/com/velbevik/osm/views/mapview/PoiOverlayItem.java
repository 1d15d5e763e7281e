/*
 * Gate item for AirportOverlay that takes both its drawable and its text size from the overlay, so
 * every gate shares the one prerendered bitmap and dimension.
 */
package com.velbevik.osm.views.mapview;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;

public final class PoiOverlayItem extends AirportOverlay.GateItem {

    final AirportOverlay airportOverlay;

    /**
     * The textSize argument reaches GateItem, but getTextSize below returns the overlay's
     * gateTextSize instead.
     */
    public PoiOverlayItem(AirportOverlay airportOverlay, final AirportPoint item, float textSize) {
        super(item, textSize);
        this.airportOverlay = airportOverlay;
    }

    @Override
    public final Drawable getDrawable2(final AirportPoint offsetItem) {
        return airportOverlay.gateDrawable;
    }

    @Override
    public final float getTextSize() {
        return airportOverlay.gateTextSize;
    }
}
