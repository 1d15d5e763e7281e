package com.velbevik.view.component.calendar;

import android.view.View;

/**
 * Opens the departure date picker of the fragment given at construction.
 */
final class TowDateClickListener implements View.OnClickListener {

    private final TowDateFragment fragment;

    public TowDateClickListener(TowDateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        TowDateFragment.openDepartureDatePicker(fragment);
    }
}
