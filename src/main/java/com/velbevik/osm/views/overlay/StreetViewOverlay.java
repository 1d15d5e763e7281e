package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 * Draws a set of street paths, each as its own polyline.
 */
public final class StreetViewOverlay implements OverlayItem {

    private final List<PolylineOverlay> paths = new ArrayList<PolylineOverlay>();

    /**
     * A null list draws nothing; each inner list becomes one polyline.
     */
    public StreetViewOverlay(ArrayList<ArrayList<GeoPoint>> streets) {
        if (streets != null) {
            for (ArrayList<GeoPoint> street : streets) {
                paths.add(new PolylineOverlay(street));
            }
        }
    }

    @Override
    public boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
        boolean drawn = false;
        for (PolylineOverlay path : paths) {
            drawn |= path.draw(drawZoomLevel, canvas, topLeftPoint);
        }
        return drawn;
    }
}
