package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Forwards the title and JSON captured at bind time to TransportItemBinder.showDetails for the
 * owning binder.
 */
final class ShowDetailsClickListener2 implements View.OnClickListener {
    private final TransportDetailsDialog.TransportItemBinder owner; private final String title; private final JSONObject json;
    public ShowDetailsClickListener2(TransportDetailsDialog.TransportItemBinder owner, String title, JSONObject json) { this.owner = owner; this.title = title; this.json = json; }
    @Override public final void onClick(View v) { TransportDetailsDialog.TransportItemBinder.showDetails(owner, title, json); }
}
