package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.geo.PointD;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;

/**
 * Shows the user's last fix: an accuracy circle, the position marker and the direction marker.
 * The map view hands it each fix; it does not listen to the location providers itself.
 */
public final class MyLocationOverlay implements Overlay {

    public final MapView mapView;
    public Location lastLocation;
    public boolean hasFix;
    /** When set, the next fix moves the map to it once. */
    public boolean centerOnNextFix;
    public final RotatableMarker positionMarker;
    public final RotatableMarker directionMarker;
    public final AccuracyCircle accuracyCircle = new AccuracyCircle();

    /**
     * @param marker the position image, with its bounds as offsets from the position
     */
    public MyLocationOverlay(Context context, MapView mapView, Drawable marker) {
        this.mapView = mapView;
        positionMarker = new RotatableMarker(marker);
        positionMarker.rotation = 0;
        directionMarker = new RotatableMarker(marker);
    }

    /**
     * @return the last fix, or null
     */
    public synchronized Location getLocation() {
        return lastLocation;
    }

    /**
     * Stops showing a position until the map view hands the next fix.
     */
    public synchronized void disableMyLocation() {
        hasFix = false;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        if (!hasFix) return;
        PointD topLeft = new PointD(MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel), MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
        accuracyCircle.draw(zoomLevel, canvas, topLeft);
        positionMarker.draw(zoomLevel, canvas, topLeft);
        directionMarker.draw(zoomLevel, canvas, topLeft);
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
        return Integer.MAX_VALUE - 4;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * A translucent circle around the position, its radius the fix's accuracy in metres.
     */
    public static final class AccuracyCircle implements OverlayItem {
        private static final double EARTH_CIRCUMFERENCE = 40075016.686;
        private final Paint fill = new Paint();
        private GeoPoint center;
        private float radius;

        AccuracyCircle() {
            fill.setAntiAlias(true);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Color.argb(48, 0, 0, 255));
        }

        public synchronized void setPosition(GeoPoint center) {
            this.center = center;
        }

        /** Sets the radius, in metres. */
        public synchronized void setRadius(float radius) {
            this.radius = radius;
        }

        @Override
        public synchronized boolean draw(byte drawZoomLevel, Canvas canvas, PointD topLeftPoint) {
            if (center == null || radius <= 0) return false;
            float x = (float) (MercatorProjection.longitudeToPixelX(center.getLongitude(), drawZoomLevel) - topLeftPoint.x);
            float y = (float) (MercatorProjection.latitudeToPixelY(center.getLatitude(), drawZoomLevel) - topLeftPoint.y);
            // metres per pixel at this latitude and zoom level
            double metersPerPixel = Math.cos(Math.toRadians(center.getLatitude())) * EARTH_CIRCUMFERENCE
                    / ((long) 256 << drawZoomLevel);
            canvas.drawCircle(x, y, (float) (radius / metersPerPixel), fill);
            return true;
        }
    }
}
