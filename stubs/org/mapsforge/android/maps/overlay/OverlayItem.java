// Stand-in for OverlayItem of the old mapsforge library: one thing drawn on the map.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.geo.PointD;

/**
 * Something drawn at a place on the map.
 */
public interface OverlayItem {

    /**
     * Draws the item.
     *
     * @param zoomLevel    the zoom level drawn at
     * @param canvas       the map view's canvas
     * @param topLeftPoint the world pixel (Mercator, at that zoom) of the canvas's top-left corner
     * @return whether anything was drawn
     */
    boolean draw(byte zoomLevel, Canvas canvas, PointD topLeftPoint);
}
