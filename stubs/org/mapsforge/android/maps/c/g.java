// Stand-in for OverlayItem of the old mapsforge library (short name c.g): one thing drawn on the map.
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;

import org.mapsforge.geo.PointD;

/**
 * Something drawn at a place on the map.
 */
public interface g {

    /**
     * Draws the item.
     *
     * @param zoomLevel    the zoom level drawn at
     * @param canvas       the map view's canvas
     * @param topLeftPoint the world pixel (Mercator, at that zoom) of the canvas's top-left corner
     * @return whether anything was drawn
     */
    boolean a(byte zoomLevel, Canvas canvas, PointD topLeftPoint);
}
