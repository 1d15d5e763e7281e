/*
 * Draws one drawable at the user's position while routing and never handles taps. setLocation
 * stores a GeoPoint copy of the location under the object's lock, then calls mapView.l() outside
 * the lock. draw takes the same lock, turns the position into pixels relative to the view's
 * top-left corner and draws the marker shifted there. reset clears the position but does not call
 * the map view.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;

/**
 * Marks the user's position while a route is followed. It takes no taps.
 */
public final class UserRoutingOverlay implements Overlay {

    private final MapView mapView;
    private final Drawable marker;
    private final int priority;
    private GeoPoint position;

    /**
     * @param marker drawn with its bounds as offsets from the position
     */
    public UserRoutingOverlay(MapView mapView, Drawable marker, int priority) {
        this.mapView = mapView;
        this.marker = marker;
        this.priority = priority;
    }

    /**
     * Moves the marker to the location and redraws; null hides it.
     */
    public void setLocation(Location location) {
        synchronized (this) {
            // A null location leaves position null, so draw returns without drawing.
            position = location != null ? new GeoPoint(location) : null;
        }
        mapView.l();
    }

    /**
     * Hides the marker until the next location.
     */
    public synchronized void reset() {
        position = null;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (position == null || marker == null) return;
        // Offsets are measured from the west edge (minLongitude) and the north edge (maxLatitude),
        // which is the view's top-left corner in pixels.
        int drawX = (int) (MercatorProjection.longitudeToPixelX(position.getLongitude(), zoomLevel) - MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel));
        int drawY = (int) (MercatorProjection.latitudeToPixelY(position.getLatitude(), zoomLevel) - MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
        // The marker's own bounds are offsets from the position: with left -10 and drawX 100, the
        // marker's left edge lands at 90.
        Rect bounds = marker.copyBounds();
        marker.setBounds(drawX + bounds.left, drawY + bounds.top, drawX + bounds.right, drawY + bounds.bottom);
        marker.draw(canvas);
        // Restores the offsets; without this, each draw would add drawX and drawY to the previous
        // draw's shifted bounds.
        marker.setBounds(bounds);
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
        // One above MyLocationOverlay's level, Integer.MAX_VALUE - 4.
        return Integer.MAX_VALUE - 3;
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
