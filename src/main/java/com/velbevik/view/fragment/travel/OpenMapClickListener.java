/*
 * Opens a ride pickup link on click, passing UberLinks the fragment's pickup location, the
 * departure address and city and the arrival airport from the transport JSON, and the destination
 * string the fragment supplies.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ride.UberLinks;
import com.velbevik.tools.TextUtils2;
import org.json.JSONObject;

final class OpenMapClickListener implements View.OnClickListener {
    private final TransportDialogFragment fragment;

    private final JSONObject details;

    private final String destination;

    OpenMapClickListener(final TransportDialogFragment fragment, final JSONObject details, final String destination) {
        this.fragment = fragment;
        this.details = details;
        this.destination = destination;
    }

    @Override
    public final void onClick(final View view) {
        // A non-blank city is appended after a comma, so "1 Main St" with city "Lyon" becomes "1
        // Main St, Lyon"; a blank city leaves the address unchanged.
        String startingAddress = this.details.optString("departure_address");
        final String startingCity = this.details.optString("departure_city");
        if (!TextUtils2.isBlank(startingCity)) startingAddress += ", " + startingCity;
        // pickupLocation is read at click time, so it holds whatever onViewCreated set, or null after
        // onDestroy.
        UberLinks.openUberPickup(this.fragment.pickupLocation, startingAddress, this.destination, this.details
                .optString("arrival_airport"), this.fragment.getActivity());
    }
}
