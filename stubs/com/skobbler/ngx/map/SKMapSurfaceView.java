// Stand-in for SKMapSurfaceView of the SKMaps SDK: a plain view in place of the rendered map.
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map view that renders nothing: it keeps the centre, zoom level, annotations and lines it is
 * given, places them by Web Mercator maths on its own size, and reports taps and changes of what
 * it shows to the listeners of its holder.
 */
public class SKMapSurfaceView extends View {
    private static final int TILE_SIZE = 256;
    private static final double LATITUDE_MAX = 85.05112877980659;

    private final SKMapViewHolder holder;
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<>();
    private final GestureDetector gestures;
    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoomLevel;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                onTap(event);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                SKMapTapListener listener = SKMapSurfaceView.this.holder.tapListener;
                if (listener != null) {
                    listener.onDoubleTap(new SKScreenPoint(event.getX(), event.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                SKMapTapListener listener = SKMapSurfaceView.this.holder.tapListener;
                if (listener != null) {
                    listener.onLongPress(new SKScreenPoint(event.getX(), event.getY()));
                }
            }
        });
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public synchronized float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoom(float zoomLevel) {
        synchronized (this) {
            this.zoomLevel = clampZoom(zoomLevel);
        }
        regionChanged();
    }

    public synchronized SKCoordinate getMapCenter() {
        return new SKCoordinate(center.getLatitude(), center.getLongitude());
    }

    /** Centres the map on the location (at once: the stand-in does not animate). */
    public void animateToLocation(SKCoordinate location, int duration) {
        synchronized (this) {
            center = new SKCoordinate(location.getLatitude(), location.getLongitude());
        }
        regionChanged();
    }

    public void changeMapVisibleRegion(SKCoordinateRegion region, boolean animate) {
        synchronized (this) {
            center = new SKCoordinate(region.center.getLatitude(), region.center.getLongitude());
            zoomLevel = clampZoom(region.zoomLevel);
        }
        regionChanged();
    }

    public synchronized SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(getMapCenter(), zoomLevel);
    }

    /**
     * @return the area this view shows when it shows the region
     */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double size = worldSize(region.zoomLevel);
        double centerX = pixelX(region.center.getLongitude(), size);
        double centerY = pixelY(region.center.getLatitude(), size);
        double halfWidth = getWidth() / 2.0;
        double halfHeight = getHeight() / 2.0;
        return new SKBoundingBox(
                new SKCoordinate(latitude(centerY - halfHeight, size), longitude(centerX - halfWidth, size)),
                new SKCoordinate(latitude(centerY + halfHeight, size), longitude(centerX + halfWidth, size)));
    }

    /**
     * Centres the box and takes the highest zoom level at which it fits within the view less the
     * padding.
     */
    public void fitBoundingBox(SKBoundingBox box, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        double unitSize = worldSize(0);
        double left = pixelX(box.getTopLeft().getLongitude(), unitSize);
        double right = pixelX(box.getBottomRight().getLongitude(), unitSize);
        double top = pixelY(box.getTopLeft().getLatitude(), unitSize);
        double bottom = pixelY(box.getBottomRight().getLatitude(), unitSize);
        double width = Math.max(1, getWidth() - paddingLeft - paddingRight);
        double height = Math.max(1, getHeight() - paddingTop - paddingBottom);
        double spanX = Math.abs(right - left);
        double spanY = Math.abs(bottom - top);
        float zoom = mapSettings.zoomMax;
        if (spanX > 0 || spanY > 0) {
            zoom = (float) Math.floor(Math.log(Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE,
                    spanY > 0 ? height / spanY : Double.MAX_VALUE)) / Math.log(2));
        }
        synchronized (this) {
            center = new SKCoordinate(latitude((top + bottom) / 2, unitSize), longitude((left + right) / 2, unitSize));
            zoomLevel = clampZoom(zoom);
        }
        regionChanged();
    }

    /** Zooms in one level, keeping the point where it is on the view. */
    public void zoomInAt(SKScreenPoint point) {
        synchronized (this) {
            double oldSize = worldSize(zoomLevel);
            double pointX = pixelX(center.getLongitude(), oldSize) + point.x - getWidth() / 2.0;
            double pointY = pixelY(center.getLatitude(), oldSize) + point.y - getHeight() / 2.0;
            float newZoom = clampZoom(zoomLevel + 1);
            double scale = worldSize(newZoom) / oldSize;
            double newSize = worldSize(newZoom);
            center = new SKCoordinate(latitude(pointY * scale - point.y + getHeight() / 2.0, newSize),
                    longitude(pointX * scale - point.x + getWidth() / 2.0, newSize));
            zoomLevel = newZoom;
        }
        regionChanged();
    }

    /**
     * Sets the user's position, and centres the map on it when asked. The stand-in draws no
     * position marker.
     */
    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean center) {
        if (center) {
            animateToLocation(position, 0);
        }
    }

    /** Shows or hides the heading of the position; the stand-in draws no position marker. */
    public void showHeadingIndicator(boolean shown) {
    }

    public void requestRender() {
        postInvalidate();
    }

    /** Runs the task on the main thread. */
    public void queueEvent(Runnable task) {
        post(task);
    }

    /** Adds the annotation, replacing one with the same id. */
    public synchronized void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.put(annotation.getUniqueID(), annotation);
    }

    public synchronized void deleteAnnotation(int id) {
        annotations.remove(id);
    }

    public synchronized List<SKAnnotation> getAllAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public synchronized void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    /** Adds the line, replacing one with the same identifier. */
    public synchronized void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.identifier, polyline);
    }

    /** Removes all lines. */
    public synchronized void clearAllOverlays() {
        polylines.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * A tap within 24 dp of an annotation shown at this zoom level selects the nearest one; any
     * other tap is a single tap on the map.
     */
    private void onTap(MotionEvent event) {
        float reach = 24 * getResources().getDisplayMetrics().density;
        SKAnnotation nearest = null;
        double nearestDistance = reach;
        for (SKAnnotation annotation : getAllAnnotations()) {
            if (annotation.getLocation() == null || annotation.getMinimumZoomLevel() > getZoomLevel()) {
                continue;
            }
            PointF pixel = pixelOf(annotation.getLocation());
            double distance = Math.hypot(pixel.x - event.getX(), pixel.y - event.getY());
            if (distance <= nearestDistance) {
                nearest = annotation;
                nearestDistance = distance;
            }
        }
        if (nearest != null && holder.annotationListener != null) {
            holder.annotationListener.onAnnotationSelected(nearest);
        } else if (holder.tapListener != null) {
            holder.tapListener.onSingleTap(new SKScreenPoint(event.getX(), event.getY()));
        }
    }

    /** @return the pixel of this view where the coordinate lies */
    synchronized PointF pixelOf(SKCoordinate coordinate) {
        double size = worldSize(zoomLevel);
        double x = pixelX(coordinate.getLongitude(), size) - pixelX(center.getLongitude(), size) + getWidth() / 2.0;
        double y = pixelY(coordinate.getLatitude(), size) - pixelY(center.getLatitude(), size) + getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    /** Tells the holder's listener, on the main thread, that what the map shows has changed. */
    private void regionChanged() {
        postInvalidate();
        post(new Runnable() {
            @Override
            public void run() {
                holder.getCalloutView().place();
                SKCoordinateRegion region = getCurrentMapRegion();
                if (holder.regionChangedListener != null) {
                    holder.regionChangedListener.onMapRegionChangeStarted(region);
                    holder.regionChangedListener.onMapRegionChanged(region);
                    holder.regionChangedListener.onMapRegionChangeEnded(region);
                }
            }
        });
    }

    private float clampZoom(float zoom) {
        return Math.max(mapSettings.zoomMin, Math.min(mapSettings.zoomMax, zoom));
    }

    private static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double pixelX(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    private static double pixelY(double latitude, double worldSize) {
        double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize;
    }

    private static double longitude(double pixelX, double worldSize) {
        return pixelX / worldSize * 360 - 180;
    }

    private static double latitude(double pixelY, double worldSize) {
        return 90 - 360 * Math.atan(Math.exp(-(0.5 - pixelY / worldSize) * 2 * Math.PI)) / Math.PI;
    }
}
