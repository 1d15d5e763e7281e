package com.velbevik.view.component.calendar;

import android.view.View;

/**
 * Forwards every click to openSecondTimePicker for the held fragment. The clicked view is
 * ignored.
 */
final class TravelWithTimeAltClickListener implements View.OnClickListener {

    private final TowDateTravelWithTimeFragment fragment;

    public TravelWithTimeAltClickListener(TowDateTravelWithTimeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        TowDateTravelWithTimeFragment.openSecondTimePicker(fragment);
    }
}
