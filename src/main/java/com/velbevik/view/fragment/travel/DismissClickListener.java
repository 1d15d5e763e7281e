package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Delegates to TransportItemBinder.dismissDialog for the binder captured at construction.
 */
final class DismissClickListener implements View.OnClickListener {
    private final TransportDetailsDialog.TransportItemBinder owner;
    public DismissClickListener(TransportDetailsDialog.TransportItemBinder owner) { this.owner = owner; }
    @Override public final void onClick(View v) { TransportDetailsDialog.TransportItemBinder.dismissDialog(owner); }
}
