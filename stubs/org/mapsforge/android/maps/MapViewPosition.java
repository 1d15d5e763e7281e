// Stand-in for MapViewPosition of the old mapsforge library: the map view's centre and zoom.
package org.mapsforge.android.maps;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.geo.GeoPoint;

/**
 * Where the map view looks: its centre and zoom level. The zoom stays within the zoom controls'
 * limits and the centre within the map limits, when these are set.
 */
public class MapViewPosition {
    private static final int TILE_SIZE = 256;

    final MapView mapView;
    private double latitude;
    private double longitude;
    private byte zoomLevel;

    MapViewPosition(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * @return the area the map view shows, from its size in pixels
     */
    public synchronized BoundingBox getBoundingBox() {
        double centerX = MercatorProjection.longitudeToPixelX(longitude, zoomLevel);
        double centerY = MercatorProjection.latitudeToPixelY(latitude, zoomLevel);
        double halfWidth = mapView.getWidth() / 2.0;
        double halfHeight = mapView.getHeight() / 2.0;
        return new BoundingBox(latitudeOf(centerY + halfHeight, zoomLevel), latitudeOf(centerY - halfHeight, zoomLevel),
                longitudeOf(centerX - halfWidth, zoomLevel), longitudeOf(centerX + halfWidth, zoomLevel));
    }

    /** @return the zoom level */
    public synchronized byte getZoomLevel() {
        return zoomLevel;
    }

    /** @return the centre */
    public synchronized GeoPoint getCenter() {
        return new GeoPoint(latitude, longitude);
    }

    /** Sets the zoom level. */
    public void setZoomLevel(byte zoomLevel) {
        MapZoomControls controls = mapView.getMapZoomControls();
        synchronized (this) {
            this.zoomLevel = (byte) Math.max(controls.zoomLevelMin, Math.min(controls.zoomLevelMax, zoomLevel));
        }
        mapView.positionChanged();
    }

    /** Centres the map on the point. */
    public void setCenter(GeoPoint center) {
        setCenter(center.getLatitude(), center.getLongitude());
    }

    /** Moves the map to the point (at once: the stand-in does not animate). */
    public void animateTo(GeoPoint center) {
        setCenter(center.getLatitude(), center.getLongitude());
    }

    /** Centres the map on the coordinates. */
    public void setCenter(double latitude, double longitude) {
        BoundingBox limits = mapView.limits;
        synchronized (this) {
            if (limits != null) {
                latitude = Math.max(limits.minLatitude, Math.min(limits.maxLatitude, latitude));
                longitude = Math.max(limits.minLongitude, Math.min(limits.maxLongitude, longitude));
            }
            this.latitude = latitude;
            this.longitude = longitude;
        }
        mapView.positionChanged();
    }

    /** Sets centre and zoom level at once. */
    public void setMapPosition(MapPosition mapPosition) {
        setZoomLevel(mapPosition.zoomLevel);
        setCenter(mapPosition.geoPoint);
    }

    synchronized double centerLatitude() {
        return latitude;
    }

    synchronized double centerLongitude() {
        return longitude;
    }

    static double longitudeOf(double pixelX, byte zoomLevel) {
        return pixelX / ((long) TILE_SIZE << zoomLevel) * 360 - 180;
    }

    static double latitudeOf(double pixelY, byte zoomLevel) {
        double y = 0.5 - pixelY / ((long) TILE_SIZE << zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
