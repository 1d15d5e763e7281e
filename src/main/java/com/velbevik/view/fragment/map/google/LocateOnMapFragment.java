/*
 * Centers a map on a position taken either from the hosting LocateOnMapActivity's intent extras or
 * from the fragment arguments, and draws no markers or data of its own. prepareData stores the
 * center in the latitude and longitude fields. initLocationListener later zooms to that center at
 * level 17, unless either field still holds -500. Marker clicks are consumed, and onLoadFinished
 * starts loadDataAsync, whose background load returns an empty array.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.map.LocateOnMapActivity;
import com.tahiti.R;

public class LocateOnMapFragment extends AbstractGoogleMapFragment {

    /**
     * -500 lies outside any valid coordinate, so it means no center was supplied; the fields keep
     * this value until readCenter finds a bundle.
     */
    protected double latitude = -500;
    protected double longitude = -500;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final String getLogTag() {
        return "Map-G-Locate";
    }

    @Override
    public final boolean prepareData() {
        Bundle bundle = null;
        // When hosted by LocateOnMapActivity, intent extras take priority, and the arguments are
        // read only when the intent carries no extras.
        if (getActivity() instanceof LocateOnMapActivity) {
            FragmentActivity activity = getActivity();
            Intent in = activity.getIntent();
            if (in != null) {
                bundle = in.getExtras();
            }
            if (bundle != null) {
                return readCenter(bundle);
            } else {
                return readCenter(getArguments());
            }
        } else {
            bundle = getArguments();
            return readCenter(bundle);
        }
    }

    /**
     * Always returns true, so preparation never fails here. A null bundle leaves the fields
     * unchanged, and a bundle without the keys sets them back to -500.
     */
    private boolean readCenter(Bundle bundle) {
        if (bundle != null) {
            latitude = bundle.getDouble("center_latitude_key", -500);
            longitude = bundle.getDouble("center_longitude_key", -500);
        }
        return true;
    }

    @Override
    public final void initLocation() {
        // do nothing in here
    }

    @Override
    public final void initLocationListener() {
        // If either coordinate is missing the camera is not moved at all.
        if (latitude == -500 || longitude == -500) {
            return;
        }
        ((GoogleMtripMap) map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
    }

    @Override
    public final void onLoadFinished() {
        super.onLoadFinished();
        loadDataAsync();
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean isScroll, boolean isResume,
                                      boolean isRefreshTask, final boolean hideProgress) {
        return null;
    }

    @Override
    protected final Object[] loadInBackground() {
        // no data to load
        return new Object[0];
    }

    @Override
    protected final void onDataLoaded(Object[] loadedData) {
        // do nothing in here
    }

    @Override
    protected final void onLoadStarted() {
        // do nothing in here
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the click as handled, so the map's default marker behavior (camera
        // move and info window) does not run.
        return true;
    }
}
