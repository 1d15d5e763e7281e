package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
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
 * Overlay showing one marker with a text label drawn over it, at a location set by setMarker.
 *
 * @param <T> type of the label value
 */
public abstract class MarkerOverlay<T> implements Overlay {

    /**
     * The label value; getText decides what is drawn for it.
     */
    protected T text;
    private final MapView mapView;
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();
    private GeoPoint position;
    private Drawable marker;
    private boolean visible;

    public MarkerOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        paint.setFakeBoldText(true);
        paint.setTextSize(getTextSize(context));
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    /** @return the size of the label text */
    public abstract float getTextSize(Context context);

    /** @return the label to draw */
    public abstract T getText();

    public synchronized void setText(T text) {
        this.text = text;
    }

    public synchronized void clearText() {
        this.text = null;
    }

    /**
     * Places the marker, whose bounds are offsets from its point. A null location hides it; with
     * center the map moves to the location.
     */
    public void setMarker(Location location, Drawable marker, boolean visible, boolean center) {
        synchronized (this) {
            this.position = location != null ? new GeoPoint(location) : null;
            this.marker = marker;
            this.visible = visible;
        }
        if (center && location != null) {
            mapView.getMapViewPosition().setCenter(location.getLatitude(), location.getLongitude());
        }
        mapView.l();
    }

    @Override
    public final synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (!visible || position == null || marker == null) return;
        int drawX = (int) (MercatorProjection.longitudeToPixelX(position.getLongitude(), zoomLevel) - MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel));
        int drawY = (int) (MercatorProjection.latitudeToPixelY(position.getLatitude(), zoomLevel) - MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
        Rect bounds = marker.copyBounds();
        marker.setBounds(drawX + bounds.left, drawY + bounds.top, drawX + bounds.right, drawY + bounds.bottom);
        marker.draw(canvas);
        marker.setBounds(bounds);
        T value = getText();
        String label = value != null ? value.toString() : "";
        if (label.length() > 0) {
            // the label is centred on the marker
            paint.getTextBounds(label, 0, label.length(), textBounds);
            float x = drawX + (bounds.left + bounds.right) / 2f - textBounds.width() / 2f;
            float y = drawY + (bounds.top + bounds.bottom) / 2f + textBounds.height() / 2f;
            canvas.drawText(label, x, y, paint);
        }
    }

    @Override
    public boolean onTap(MapView mapView) {
        return true;
    }

    @Override
    public synchronized boolean checkItemHit(MotionEvent event, MapView mapView) {
        if (!visible || position == null || marker == null) return false;
        Point pixel = mapView.getProjection().toPixels(position, null);
        Rect bounds = marker.getBounds();
        int lr = 10, tb = 10; // add offset to ease the tap
        return pixel.x + bounds.left - lr <= event.getX() && pixel.x + bounds.right + lr >= event.getX()
                && pixel.y + bounds.top - tb <= event.getY() && pixel.y + bounds.bottom + tb >= event.getY();
    }

    @Override
    public void clearSelection() {
        // a single marker has no selection to drop
    }

    @Override
    public int getLevel() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getPriority() {
        return 20;
    }
}
