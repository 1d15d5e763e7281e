package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 * Given a position and a {@link Drawable}, this class draws a marker with a rotatable drawable on the map.
 */
public final class RotatableMarker implements OverlayItem {
    /**
     * Degrees, applied about the anchor pixel; positive values turn clockwise on screen. Default
     * 90.
     */
    public float rotation = 90;
    /**
     * the position when the marker is associated with a fixed position on the map
     */
    private GeoPoint position = null;
    private Drawable drawable;

    public RotatableMarker(Drawable markerDrawable) {
        this.drawable = markerDrawable;
    }

    @Override
    public synchronized boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
        // A marker without a position draws nothing and reports false.
        if (this.position == null) return false;
        // retrieve viewable proper rectangle
        final double latitude = this.position.getLatitude();
        int left,right,top,bottom;
            int drawX = (int) (MercatorProjection.longitudeToPixelX(this.position.getLongitude(), drawZoomLevel) - topLeftPoint.x);
            int drawY = (int) (MercatorProjection.latitudeToPixelY(latitude,drawZoomLevel) - topLeftPoint.y);
            left   = drawX; right  = drawX;
            top    = drawY; bottom = drawY;
        // The drawable's bounds are offsets from the anchor pixel. For example, (-10,-10,10,10)
        // centers a 20 px icon on the position.
        Rect bounds = drawable.copyBounds();
        left   += bounds.left;   right  += bounds.right;
        top    += bounds.top;    bottom += bounds.bottom;
        // 0 viewable
        if ((right>=0 && left<=canvas.getWidth() && bottom>=0 && top<=canvas.getHeight())==false) return false;
        // draw
        Rect rect = drawable.copyBounds();
        canvas.save();
        canvas.rotate(rotation, drawX, drawY);
        // The bounds become absolute only for this draw and are put back afterwards, so the next
        // call again sees relative offsets.
        drawable.setBounds(left,top,right,bottom);
        drawable.draw(canvas);
        drawable.setBounds(rect);// reset bounds
        canvas.restore();
        return true;
    }

	// ==============  altering methods
	
    /**
     * Set this marker to a fixed position on the map.
     *
     * @param geoPoint the new position.
     */
    public synchronized void setPosition(GeoPoint geoPoint) {
        // Passing null hides the marker.
        this.position = geoPoint;
    }
}
