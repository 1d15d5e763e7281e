// Stand-in for Projection of the old mapsforge library: map coordinates to view pixels.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.geo.GeoPoint;

/**
 * Places points on the map view, by its centre, zoom level and size.
 */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * @param reuse a point to fill, or null for a new one
     * @return the pixel of the map view where the point lies
     */
    public Point toPixels(GeoPoint geoPoint, Point reuse) {
        MapViewPosition position = mapView.getMapViewPosition();
        byte zoomLevel = position.getZoomLevel();
        double left = MercatorProjection.longitudeToPixelX(position.centerLongitude(), zoomLevel) - mapView.getWidth() / 2.0;
        double top = MercatorProjection.latitudeToPixelY(position.centerLatitude(), zoomLevel) - mapView.getHeight() / 2.0;
        Point point = reuse != null ? reuse : new Point();
        point.x = (int) Math.round(MercatorProjection.longitudeToPixelX(geoPoint.getLongitude(), zoomLevel) - left);
        point.y = (int) Math.round(MercatorProjection.latitudeToPixelY(geoPoint.getLatitude(), zoomLevel) - top);
        return point;
    }
}
