// Stand-in for the line-drawing overlay of the old mapsforge library (a class of its fork, named from use).
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.geo.PointD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A layer that draws a list of items (lines) and takes no taps.
 */
public class ListOverlay implements Overlay {
    /** The items drawn, in order. */
    public final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        PointD topLeft = new PointD(MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel),
                MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
        synchronized (overlayItems) {
            for (OverlayItem item : overlayItems) {
                item.draw(zoomLevel, canvas, topLeft);
            }
        }
    }

    @Override
    public boolean onTap(MapView mapView) {
        return false;
    }

    @Override
    public boolean checkItemHit(MotionEvent event, MapView mapView) {
        return false;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /** Removes all items. */
    public void clear() {
        overlayItems.clear();
    }
}
