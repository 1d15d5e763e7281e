package com.velbevik.view.fragment.map;

import android.location.Location;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;

public abstract class MapLocationFragment extends LocationAwareDialog implements WaitingGPSFragment.GpsStateListener {

    @Deprecated
    public void onGpsLocation(int resultType, Location location) {
        // A fix is forwarded only when the tagged child is an AbstractMapFragment; with no child or
        // another type, the location is dropped. The first argument is always -1 here.
        Fragment mapFragment = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if(mapFragment instanceof AbstractMapFragment) {
            AbstractMapFragment fragment = (AbstractMapFragment) mapFragment;
            fragment.onLocationUpdate(-1, resultType, location);
        }
    }
}
