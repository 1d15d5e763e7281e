/*
 * Keeps one shared LocationRequester that starts current-location requests through LocationUtils
 * and forwards their results to the requesting owner. Each request code is remembered, and
 * onActivityResult or resumeRequest restart a request only if its code was requested before,
 * always with GPS on, network off, and automatic request and hand-off enabled. Owners that do not
 * implement LocationResultCallback get no results.
 */
package com.velbevik.location;

import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.LifecycleHelper;

import java.util.ArrayList;

/**
 * Provides common functions to locate the current phone's location.
 */
public final class LocationRequester {
    /**
     * Holds every code passed to requestLocation, without duplicates; codes are never removed, so
     * a code stays eligible for retry for the life of the instance.
     */
    private ArrayList<Integer> requestedCodes = new ArrayList<Integer>();

    private static LocationRequester instance;

    private LocationRequester() {
    }

    /**
     * Lazily creates the single instance on the first call and returns it afterwards, so every
     * caller shares the code list.
     */
    public static LocationRequester getInstance() {
        if (instance == null) {
            instance = new LocationRequester();
        }
        return instance;
    }

    /**
     * Requests the location again when a result comes back for a known request code.
     */
    public void onActivityResult(int requestCode, Intent data, final LifecycleOwner owner) {
        // 703 is a relay code: the result belongs to the request whose code was stored in the
        // intent's request_parent_code extra, and a missing extra yields -1, which is retried only
        // if -1 was itself requested.
        if (requestCode == 703) { // The original request code is inside the data intent.
            if (data == null) {
                return;
            }
            int realRequestCode = data.getIntExtra("request_parent_code", -1);
            if (requestedCodes.contains(realRequestCode)) {
                requestLocation(realRequestCode, true, false, true, true, owner);
            }
        } else {
            // Other codes are matched directly, and a result for a code never requested is
            // ignored.
            if (requestedCodes.contains(requestCode)) {
                requestLocation(requestCode, true, false, true, true, owner);
            }
        }
    }

    /**
     * Requests the current location and reports the results to the owner if it implements LocationResultCallback.
     *
     * @param requestCode Identifies the request; results are reported with it
     * @param owner       Fragment or activity requesting the location
     */
    public void requestLocation(final int requestCode, boolean useGps, boolean useNetwork,
                                boolean autoRequest, boolean handOffIfDisabled, final LifecycleOwner owner) {
        // Recording the code first lets later results and resumeRequest calls for it restart the
        // request.
        if (!requestedCodes.contains(requestCode)) {
            requestedCodes.add(requestCode);
        }
        LocationUtils.requestCurrentLocation(requestCode, useGps, useNetwork, autoRequest,
                handOffIfDisabled, new LocationService.LocationResultListener() {
                    @Override
                    public void onLocation(Location location) {
                        if (owner instanceof LocationResultCallback) {
                            ((LocationResultCallback) owner).onLocationPartial(requestCode, location);
                        }
                    }

                    @Override
                    public void onFinished() {
                        if (owner instanceof LocationResultCallback) {
                            ((LocationResultCallback) owner).onLocationError(requestCode);
                        }
                    }

                    @Override
                    public void onStarted() {
                        if (owner instanceof LocationResultCallback) {
                            ((LocationResultCallback) owner).onLocationTimeout(requestCode);
                        }
                    }

                    @Override
                    public void onSuccess(Location object) {
                        Location location = (Location) object;
                        FragmentActivity activity = LifecycleHelper.getFragmentActivity(owner);
                        // A found location is dropped when the owner has no FragmentActivity or
                        // that activity is finishing, so the result does not reach a closing
                        // screen; the other callbacks skip this check.
                        if (activity != null && !activity.isFinishing()) {
                            if (owner instanceof LocationResultCallback) {
                                ((LocationResultCallback) owner).onLocationFound(requestCode, location);
                            }
                        }
                    }
                }, owner);
    }

    /**
     * Restarts a request only if its code was recorded earlier, with the same fixed options as
     * onActivityResult.
     */
    public void resumeRequest(int requestCode, LifecycleOwner owner) {
        if (requestedCodes.contains(requestCode)) {
            requestLocation(requestCode, true, false, true, true, owner);
        }
    }

    /**
     * Implemented by the owner to receive results, and each method gets the request code so that
     * one owner can tell several requests apart.
     */
    public interface LocationResultCallback {
        void onLocationFound(int requestCode, Location location);

        void onLocationTimeout(int requestCode);

        void onLocationPartial(int requestCode, Location location);

        void onLocationCancelled(int requestCode);

        void onLocationError(int requestCode);

        void onLocationDisabled(int requestCode);
    }
}
