/*
 * Wraps at most one item overlay, held in the public item field. draw converts the map's
 * north-west corner to pixels as the drawing origin and delegates to the item. checkItemHit tests
 * the tap against the item's drawable bounds grown by 10 px on each side, and onTap passes the tap
 * to the item's onSelect. Selection is not tracked here, so clearSelection has nothing to do.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.Projection;

/**
 * Overlay encapsulating a single GeoPoint associated to a drawable.
 */
public final class SingleItemOverlay<T extends ItemOverlay> implements Overlay {

    public T item;
    /**
     * The priority is fixed at 10, and equals compares only priority. Any two instances are
     * therefore equal, as is any other overlay with priority 10.
     */
    private final int priority = 10;


    public SingleItemOverlay() {}

    @Override
    public final synchronized void draw(final BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (item == null) return;
        final double mapViewPosX = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        final double mapViewPosY = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        PointD marker   = new PointD(mapViewPosX,mapViewPosY);
        // draw item
        synchronized (item) {
            if (item != null) item.draw(zoomLevel, canvas, marker);
        }
    }

    @Override
    public final boolean onTap(MapView mapView) {
        if (item == null) return false;
        synchronized (item) {
            return item.onSelect();// item with tap events
        }
    }

    @Override
    public final boolean checkItemHit(MotionEvent event, MapView mapView) {
        if (item == null) return false;
        final Projection projection = mapView.getProjection();
        PointD geoTap = new PointD(event.getX(),event.getY());
        Point itemPixel = new Point();
        // fetch info in ONE sequence op
        synchronized (item) {
            // test item
            {
                // An item whose point has been cleared cannot be hit.
                if (item.getItem() == null) return false;
                final Point topLeftPoint = projection.toPixels(item.getItem(), itemPixel);
                if (topLeftPoint==null) return false;
                // retrieve icon size
                Drawable drawable =  item.getDrawable2(item.item);
                if (drawable == null) return false;
                Rect bounds = drawable.getBounds();
                int lr=10,tb=10; // add offset to ease the tap
                // For example, an item at screen point (100,200) with bounds (-16,-32,16,0) is hit
                // anywhere in x 74..126 and y 158..210.
                int left   = topLeftPoint.x+bounds.left  -lr;
                int right  = topLeftPoint.x+bounds.right +lr;
                int top    = topLeftPoint.y+bounds.top   -tb;
                int bottom = topLeftPoint.y+bounds.bottom+tb;
                return (right >= geoTap.x && left <= geoTap.x && bottom >= geoTap.y && top <= geoTap.y);
            }
        }
    }


    // ==============  IMPLEMENTATION NOT MEANINGFUL IN THIS CONTEXT

    @Override
    public final void clearSelection() {
        // NOT MEANINGFUL IN THIS CONTEXT
    }


    // ==============  std methods


    @Override
    public final int getPriority() {
        return this.priority;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof Overlay)) {
            return false;
        }
        Overlay c = (Overlay) obj;
        return this.priority == c.getPriority();
    }

    @Override
    public final int getLevel() {
        return Integer.MAX_VALUE - 2; // LOWEST;
    }
}
