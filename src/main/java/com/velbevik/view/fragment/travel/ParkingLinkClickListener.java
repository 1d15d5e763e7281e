/*
 * Opens the airport parking link for a departure when its row is tapped.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Captures the airport, date and time of the parking link and forwards them to loadServiceLink instead of
 * loadServiceOffer.
 */
final class ParkingLinkClickListener implements View.OnClickListener {
    /**
     * Only the airport code, date and time are kept, since the link call takes no flight number,
     * reservation or airline.
     */
    private final DepartureServicesTask owner; private final Ancillary ancillary; private final String airportIata; private final String departureDate; private final String departureTime;
    public ParkingLinkClickListener(DepartureServicesTask owner, Ancillary ancillary, String airportIata, String departureDate, String departureTime) { this.owner = owner; this.ancillary = ancillary; this.airportIata = airportIata; this.departureDate = departureDate; this.departureTime = departureTime; }
    /**
     * The fragment's context is looked up at click time, not captured, so it matches the
     * fragment's state when tapped.
     */
    @Override public final void onClick(View v) { FlightDetailDialog.loadServiceLink(owner.fragment, owner.fragment.getContext(), ancillary, airportIata, departureDate, departureTime); }
}
