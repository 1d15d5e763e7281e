package com.velbevik.view.trip.detail;

import android.view.View;

import com.velbevik.background.AsyncRunner;

/**
 * Starts the day swap on the switch button's click, with the trip's current day number and the day
 * shown in the calendar.
 */
final class SwitchDayClickListener implements View.OnClickListener {
    private final SwitchDayDialog switchDayDialog;

    public SwitchDayClickListener(SwitchDayDialog switchDayDialog) {
        this.switchDayDialog = switchDayDialog;
    }

    @Override
    public final void onClick(View v) {
        // Both values are read on the UI thread at click time and passed by value, so the task
        // does not see later changes.
        int dayA = switchDayDialog.tripData.dayNumber;
        int dayB = switchDayDialog.calendar.getDisplayPosition();
        AsyncRunner.execute(new SwitchDayCallback(switchDayDialog, dayA, dayB));
    }
}
