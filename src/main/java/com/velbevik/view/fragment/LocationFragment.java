package com.velbevik.view.fragment;

import android.location.Location;

/**
 * Base fragment that receives location updates.
 */
public abstract class LocationFragment extends MtripBaseFragment {

    /**
     * location may be null. WaitingGPSFragment passes -1 as qualityFine.
     */
    public abstract void onLocationUpdate(int qualityFine, int gpsState, Location location);

}
