package com.velbevik.view;

import android.view.View;

import com.velbevik.view.component.calendar.TowDateFragment;

/**
 * Forwards a click to BookingDateActivity.checkDates with the fragment and date text captured
 * when it was built.
 */
final class DateClickListener implements View.OnClickListener {
    private final BookingDateActivity activity;
    private final TowDateFragment fragment;
    private final String dateText;

    public DateClickListener(BookingDateActivity activity, TowDateFragment fragment, String dateText) {
        this.activity = activity;
        this.fragment = fragment;
        this.dateText = dateText;
    }

    @Override
    public final void onClick(View view) {
        BookingDateActivity.checkDates(activity, fragment, dateText);
    }
}
