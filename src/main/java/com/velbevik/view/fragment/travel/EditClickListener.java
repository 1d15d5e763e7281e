/*
 * Captures an Ancillary and five flight strings when the row is bound. On each click it forwards
 * them to openAncillaryUrl on holder.outer. The listener keeps no Context of its own: the context
 * is fetched from holder.outer at the moment of the click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Same openAncillaryUrl call as ActionClickListener, for the departure lounge offer.
 */
final class EditClickListener implements View.OnClickListener {
    private final ActionHolder holder;
    private final Ancillary ancillary;
    private final String departureIata;
    private final String flightNumber;
    private final String departureDate;
    private final String reservationNumber;
    private final String airline;

    @Override
    public final void onClick(View view) {
        // The arguments follow openAncillaryUrl's parameter order exactly, so the constructor's
        // argument order at each call site decides which value lands in which slot.
        holder.outer.openAncillaryUrl(holder.outer.getContext(), ancillary, departureIata, flightNumber, departureDate, reservationNumber, airline);
    }

    /**
     * Each field is assigned once with no null check, so a bad holder or ancillary surfaces only
     * when the button is clicked.
     */
    public EditClickListener(ActionHolder holder, Ancillary ancillary, String departureIata, String flightNumber, String departureDate, String reservationNumber, String airline) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.departureIata = departureIata;
        this.flightNumber = flightNumber;
        this.departureDate = departureDate;
        this.reservationNumber = reservationNumber;
        this.airline = airline;
    }
}
