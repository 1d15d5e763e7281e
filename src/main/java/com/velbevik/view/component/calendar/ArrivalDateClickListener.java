package com.velbevik.view.component.calendar;

import android.view.View;

/**
 * Opens the arrival date picker of the fragment given at construction.
 */
final class ArrivalDateClickListener implements View.OnClickListener {

    private final TowDateFragment fragment;

    public ArrivalDateClickListener(TowDateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        TowDateFragment.openArrivalDatePicker(fragment);
    }
}
