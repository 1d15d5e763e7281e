/*
 * Common contract for a map backend: moving the camera, reading and setting zoom, showing a
 * bounding box, reporting the device location, toggling the location layer, and the pause, resume
 * and destroy lifecycle calls. Both map classes below implement it, each with its own null
 * handling.
 */
package com.velbevik.map;

import android.location.Location;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.core.model.MapPosition;

public interface MapController {

    void pause();

    void moveToCoordinates(double lat, double lng);

    void moveToLocation(Location loc, byte zoom);

    void setCurrentLocation(Location loc, boolean invalid);

    void showMapDef(BoundingBox def, boolean drawRoad, boolean animate);

    void resume();

    void destroy();

    MapPosition getMapPosition();

    GeoPoint getCenterPoint();

    byte getZoomLevel();

    void setZoomLevel(byte zoomLevel);

    void setEnableMyLocation(boolean myLocationEnabled);
}
