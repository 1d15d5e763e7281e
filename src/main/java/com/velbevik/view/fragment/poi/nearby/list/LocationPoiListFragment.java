/*
 * Lists the pois of one subject around the device's position and reloads when the position changes
 * enough. onCreate starts from the cached recent location; onActivityCreated checks for compass
 * and location and asks for a location under request 303. When that arrives the position is stored
 * and continuous updates start through locationCallback. Each significant update refreshes the
 * cache, stores the location and restarts loader 0, whose query is centred on the stored location;
 * onDestroy stops the updates.
 */
package com.velbevik.view.fragment.poi.nearby.list;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.location2.LocationCache;
import com.velbevik.cursor.SelectCursorSource;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.poi.CameraFragment;

/**
 * represente une liste de points d'interet (poi) affichee autour d'une position.
 */
public class LocationPoiListFragment extends AbstractPoiListFragment {
    /**
     * Position used for the query and for clicks; null until a cached or fresh location is known.
     */
    protected Location location;
    /**
     * Set in onActivityCreated from the compass and location check; usesLocation returns it.
     */
    private boolean locationAvailable;

    /**
     * rappel de changement de localisation.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        /**
         * @param result nouvelle localisation.
         */
        @Override
        public final void onLocationResult(LocationResult result) {
            // Updates are ignored while the list scrolls or is hidden, once the activity is gone,
            // or when no result came.
            if (!scrolling && isVisible()
                    && !isActivityGone()
                    && result != null) {
                Location current = result.getLastLocation();
                // Only a change judged significant against the stored location causes a reload, so
                // small fixes do not requery.
                if (LocationUtils.isLocationChangeSignificant(location, current,
                        LocationPoiListFragment.this)) {
                    LocationCache.getInstance().setLocation(current);
                    // Stores the new position before the restart, so createQuery on the loader
                    // thread sees it.
                    onLocationUpdate(-1, 301, current);
                    getLoaderManager().restartLoader(0, null, LocationPoiListFragment.this);
                }
            }
        }
    };

    public static LocationPoiListFragment newInstance(int subjectId, String subjectSymbole,
                                                      int categoryCount) {
        LocationPoiListFragment f = new LocationPoiListFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        args.putString("SUBJECT_SYMBOLE", subjectSymbole);
        args.putInt("ZCATEGORY_COUNT", categoryCount);
        f.setArguments(args);
        return f;
    }

    @Override
    public final boolean usesLocation() {
        return locationAvailable;
    }

    @Override
    public final void onLocationFound(int requestCode, Location freshLocation) {
        super.onLocationFound(requestCode, freshLocation);
        // Only the answer to request 303 from onActivityCreated is handled: it stores the
        // position, then starts continuous updates.
        if (requestCode == 303) {
            onLocationUpdate(-1, requestCode, freshLocation);
            LocationUtils.requestLocationWithSettings(false, locationCallback, null, getContext());
        }
        //else ignore
    }

    @Override
    public final void onLocationUpdate(int requestCode, int source, Location newLocation) {
        super.onLocationUpdate(requestCode, source, newLocation);
        location = newLocation;
    }

    @Override
    public final boolean isActive() {
        // Reports active while no location is known; otherwise the base rule applies.
        return location == null || super.isActive();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = LocationCache.getInstance().getRecentLocation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        locationAvailable = CommonUtils.hasCompassAndLocation(getContext());
        requestData(303, true, false, true);
    }

    @Override
    protected final SelectCursorSource createQuery() {
        // With no location the query gets a null centre; -1 and 0 go where the fixed list passes
        // its poi id and 1.
        return new SelectCursorSource(location == null ? null : new org.mapsforge.geo.GeoPoint(location),
                -1, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are stopped with the same callback object that started them, before the field is
        // cleared.
        LocationUtils.removeLocationUpdates(locationCallback, this);
        locationCallback = null;
    }

    @Override
    protected final void onItemClick(int poiId, int position) {
        int id = subjectId;
        // Passes the clicked row's poi id and position; without a location, -500 goes in for both
        // coordinates.
        CameraFragment.showPoiAtLocation(131000, poiId, id, position,
                location != null ? location.getLatitude() : -500, location != null ? location.getLongitude() : -500,
                getChildFragmentManager());
    }
}
