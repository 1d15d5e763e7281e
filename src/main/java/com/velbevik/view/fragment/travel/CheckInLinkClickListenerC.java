package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Captures link data without title or subtitle and forwards it to access$5500 instead of
 * access$5400.
 */
final class CheckInLinkClickListenerC implements View.OnClickListener {
    private final TransportDetailsDialog.TransportItemBinder owner; private final Ancillary ancillary; private final String url; private final String name; private final String code;
    public CheckInLinkClickListenerC(TransportDetailsDialog.TransportItemBinder owner, Ancillary ancillary, String url, String name, String code) { this.owner = owner; this.ancillary = ancillary; this.url = url; this.name = name; this.code = code; }
    /**
     * The context is read at click time from the owning dialog.
     */
    @Override public final void onClick(View v) { TransportDetailsDialog.access$5500(owner.dialog, owner.dialog.getContext(), ancillary, url, name, code); }
}
