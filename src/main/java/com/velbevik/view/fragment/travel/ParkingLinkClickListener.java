package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Captures link data without title or subtitle and forwards it to loadServiceLink instead of
 * loadServiceOffer.
 */
final class ParkingLinkClickListener implements View.OnClickListener {
    private final DepartureServicesTask owner; private final Ancillary ancillary; private final String url; private final String name; private final String code;
    public ParkingLinkClickListener(DepartureServicesTask owner, Ancillary ancillary, String url, String name, String code) { this.owner = owner; this.ancillary = ancillary; this.url = url; this.name = name; this.code = code; }
    /**
     * The context is read at click time from the owning dialog.
     */
    @Override public final void onClick(View v) { FlightDetailDialog.loadServiceLink(owner.fragment, owner.fragment.getContext(), ancillary, url, name, code); }
}
