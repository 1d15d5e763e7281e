package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Click handler that captures the service's link data at bind time and forwards it, with the owning
 * dialog, to FlightDetailDialog.loadServiceOffer.
 */
final class BaggageOfferClickListener implements View.OnClickListener {
    private final DepartureServicesTask owner; private final Ancillary ancillary; private final String url; private final String name; private final String code; private final String title; private final String subtitle;
    public BaggageOfferClickListener(DepartureServicesTask owner, Ancillary ancillary, String url, String name, String code, String title, String subtitle) { this.owner = owner; this.ancillary = ancillary; this.url = url; this.name = name; this.code = code; this.title = title; this.subtitle = subtitle; }
    /**
     * The context is read at click time, so it reflects the dialog's state when tapped.
     */
    @Override public final void onClick(View v) { FlightDetailDialog.loadServiceOffer(owner.fragment, owner.fragment.getContext(), ancillary, url, name, code, title, subtitle); }
}
