/*
 * Base for the balloon map fragments that guards each map call against a missing map and turns
 * sensor angles into north orientation. After data loads it loads the map file, logging any
 * failure. Any state change reapplies the map's tile definition, whatever the state value.
 */
package com.velbevik.view.fragment.map.balloon;

import android.location.Location;

import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.map.AbstractMapFragment;

abstract class BaseMapFragment<T extends BaseMapView>
        extends AbstractMapFragment<T> {
    @Override
    public void onAzimuthChanged(float angle) {
        if (map == null) {
            return;
        }
        // Rounds to whole degrees, so 45.6 becomes 46.
        map.setNorthOrientation(Math.round(angle));
    }

    @Override
    public boolean isActive() {
        return (map == null || map.getLastLocation() == null);
    }

    @Override
    public void applyZoom(float zoom) {
        if (map == null) {
            return;
        }
        map.setNorthOrientation(Math.round(zoom));
    }

    @Override
    public final void setupComponents() {
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        if (map == null) {
            return;
        }
        try {
            // Logged instead of thrown, so a failing map file does not break the caller's load
            // sequence.
            map.loadMapFile();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // The state value is not read; AirportMapFragment passes 4 as its last fallback.
        if (map != null) {
            map.applyMapTileDef();
        }
    }

    @Override
    public void onLocationUpdated(Location location, String mapFile,
                                     int geoRotationDegree,
                                     int correctedBearingDegree, String stage,
                                     boolean active, int rotationDuration,
                                     boolean zoomToLocation) {
    }
}
