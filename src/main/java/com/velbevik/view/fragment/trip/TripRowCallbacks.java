package com.velbevik.view.fragment.trip;

/**
 * Map events and commands using integer coordinates. getMapMarker is keyed by POI id.
 */
public interface TripRowCallbacks {
    org.mapsforge.geo.GeoPoint getMapMarker(int poiId);

    boolean isMapReady();

    void onMapMessage(String message);

    void onMapViewport(int left, int top, int right, int bottom, int width, int height, boolean animate);

    void onMapDrag(int x, int y, int zoomLevel);

    void onMapTap(int x, int y);

    void setZoomLevel(int zoom);

    void setMapCenter(int x, int y);

    void onMapBounds(int left, int top, int right, int bottom, int zoomLevel);
}
