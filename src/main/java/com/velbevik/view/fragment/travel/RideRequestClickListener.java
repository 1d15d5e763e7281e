package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Forwards the ride key and airport JSON captured at bind time to DepartureServicesTask.requestRide
 * for the owning task.
 */
final class RideRequestClickListener implements View.OnClickListener {
    private final DepartureServicesTask owner; private final String title; private final JSONObject json;
    public RideRequestClickListener(DepartureServicesTask owner, String title, JSONObject json) { this.owner = owner; this.title = title; this.json = json; }
    @Override public final void onClick(View v) { DepartureServicesTask.requestRide(owner, title, json); }
}
