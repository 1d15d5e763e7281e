/*
 * Opens the transfer offer for a flight when its row is tapped, passing the ancillary together
 * with the flight's booking details.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Click handler that captures the service's link data at bind time and forwards it, with the owning
 * dialog, to FlightDetailDialog.loadServiceOffer.
 */
final class TransferOfferClickListener implements View.OnClickListener {
    /**
     * These final fields hold the row's values from bind time, so reused views cannot change what
     * a click sends.
     */
    private final DepartureServicesTask owner; private final Ancillary ancillary; private final String departureIata; private final String flightNumber; private final String departureDate; private final String reservationNumber; private final String airline;
    public TransferOfferClickListener(DepartureServicesTask owner, Ancillary ancillary, String departureIata, String flightNumber, String departureDate, String reservationNumber, String airline) { this.owner = owner; this.ancillary = ancillary; this.departureIata = departureIata; this.flightNumber = flightNumber; this.departureDate = departureDate; this.reservationNumber = reservationNumber; this.airline = airline; }
    /**
     * Only the context is resolved at click time, through owner.fragment, which is also passed as
     * the host.
     */
    @Override public final void onClick(View v) { FlightDetailDialog.loadServiceOffer(owner.fragment, owner.fragment.getContext(), ancillary, departureIata, flightNumber, departureDate, reservationNumber, airline); }
}
