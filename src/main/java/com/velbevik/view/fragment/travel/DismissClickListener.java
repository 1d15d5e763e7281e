package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Delegates to DepartureServicesTask.openLyftApp for the task captured at construction.
 */
final class DismissClickListener implements View.OnClickListener {
    private final DepartureServicesTask owner;
    public DismissClickListener(DepartureServicesTask owner) { this.owner = owner; }
    @Override public final void onClick(View v) { DepartureServicesTask.openLyftApp(owner); }
}
