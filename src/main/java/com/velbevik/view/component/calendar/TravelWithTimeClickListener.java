package com.velbevik.view.component.calendar;

import android.view.View;

/**
 * Forwards every click to TowDateTravelWithTimeFragment.openFirstTimePicker for the held
 * fragment. The clicked view is ignored.
 */
final class TravelWithTimeClickListener implements View.OnClickListener {

    private final TowDateTravelWithTimeFragment fragment;

    public TravelWithTimeClickListener(TowDateTravelWithTimeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        TowDateTravelWithTimeFragment.openFirstTimePicker(fragment);
    }
}
