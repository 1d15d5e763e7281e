/*
 * Implements MapController on a Google SupportMapFragment. loadMap must be called first:
 * getMapAsync hands the GoogleMap to a MapReadyForwarder built with this fragment and the caller's
 * callback, and setUpMap stores the map in map and configures it. setUpMap also registers a
 * MapLoadedListener, so the caller hears of the map once it has loaded. Until map is set, and
 * again after destroy, most methods throw NullPointerException because they use map without a
 * check. getMapPosition and getCenterPoint instead return null.
 */
package com.velbevik.map.google;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.tahiti.R;

public class GoogleMtripMap extends SupportMapFragment implements MapController {

    /**
     * Last box passed to showMapDef, including null; destroy resets it.
     */
    public BoundingBox mapDef;

    /**
     * Set by setUpMap and cleared by destroy; most methods below dereference it directly.
     */
    public GoogleMap map;


    @Override
    public final void pause() {
        onPause();
    }

    @Override
    public org.mapsforge.core.model.MapPosition getMapPosition() {
        // Any failure while reading the camera yields null.
        try {
            if (map == null) {
                return null;
            }
            CameraPosition cp = map.getCameraPosition();
            // The float zoom is cut to a byte, so 15.8 becomes 15.
            return new org.mapsforge.core.model.MapPosition(new org.mapsforge.geo.GeoPoint(cp.target.latitude, cp.target.longitude), (byte) cp.zoom);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void moveToLocation(Location loc, byte zoom) {
    // Moves the camera without animation; loc and map must both be non-null.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(),loc.getLongitude()), zoom));
    }

    @Override
    public final void setCurrentLocation(Location loc, boolean moveToLocation) {

    }

    @Override
    public final void showMapDef(BoundingBox def, boolean drawRoad, boolean invalid) {
        mapDef = def;
        if (def != null){
            // The bounds run from the south-west corner (min latitude and longitude) to the
            // north-east corner (max latitude and longitude). Padding 0 lets the box touch the
            // view edges. A null def is only stored and the camera stays put.
            LatLngBounds bounds = new LatLngBounds(new LatLng(def.minLatitude,def.minLongitude),new LatLng(def.maxLatitude,def.maxLongitude));
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            map.moveCamera(cu);
        }
    }

    @Override
    public final void resume() {

    }


    @Override
    public final void destroy() {
        // Only drops references, so the fragment stays attached and later map calls fail until map
        // is set again.
        mapDef = null;
        map = null;
    }


    @Override
    public void setEnableMyLocation(boolean myLocationEnabled) {
        // Without any location permission the call is skipped and the layer keeps its current
        // state.
        if (PermissionUtils.hasAnyLocation(getContext())){
            map.setMyLocationEnabled(myLocationEnabled);
        }
    }


    @Override
    public byte getZoomLevel() {
        // The cast truncates, as in getMapPosition.
        return (byte)map.getCameraPosition().zoom;
    }

    @Override
    public void setZoomLevel(byte zoomLevel) {
        // zoomTo is absolute: at zoom 12, setZoomLevel(3) gives 3.
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    @Override
    public final void moveToCoordinates(double lat, double lng) {
        // Recenters and keeps the current zoom.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
    }

    @Override
    public org.mapsforge.geo.GeoPoint getCenterPoint() {
        try {
            // When map is null, getMapPosition returns null and reading geoPoint throws, which is
            // caught here and turned into null.
            return getMapPosition().geoPoint;
        } catch (Exception e) {
            return null;
        }
    }


    public final void loadMap(final OnMapReadyCallback onMapReadyCallbackListener) {
        // The forwarder receives this fragment so the ready map can be wired into it before the
        // caller is notified.
        OnMapReadyCallback innerCallback = new MapReadyForwarder(this, onMapReadyCallbackListener);
        getMapAsync(innerCallback);
    }



    /**
     * This and the helpers below pass straight through to map and need loadMap to have completed.
     */
    public final void moveCamera(CameraUpdate cameraUpdate) {
        map.moveCamera(cameraUpdate);
    }

    public final void animateCamera(CameraUpdate cameraUpdate) {
        map.animateCamera(cameraUpdate);
    }

    public final Marker addMarker(MarkerOptions markerOptions) {
        return map.addMarker(markerOptions);
    }

    public final void addPolyline(PolylineOptions polylineOptions) {
        map.addPolyline(polylineOptions);
    }

    // Configures the ready map and forwards the callback once the map is loaded
    static void setUpMap(GoogleMtripMap mtripMap, OnMapReadyCallback callback, GoogleMap googleMap) {
        try {
            // The map is assigned first so the field is set even if any later configuration step
            // throws.
            mtripMap.map = googleMap;
            UiSettings uiSettings = googleMap.getUiSettings();
            // Turns off the toolbar, indoor level picker, rotate gestures, my-location button and
            // compass.
            uiSettings.setMapToolbarEnabled(false);
            uiSettings.setIndoorLevelPickerEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            Context context = mtripMap.getContext();
            // The style is loaded from a raw resource in this fragment's context.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.gmap_style));
            if (PermissionUtils.hasAnyLocation(context)) {
                googleMap.setMyLocationEnabled(true);
            }
        } catch (Exception e) {
            // Failures are only logged, and setup continues to the next step.
            ExceptionReporter.logException(e, false);
        }
        // Registered outside the try, so the caller's callback fires once the map has loaded even
        // if configuration failed.
        googleMap.setOnMapLoadedCallback(new MapLoadedListener(callback, googleMap));
    }
}
