/*
 * Opens the schedule view from the dialog's date label. It starts the view at the current reminder
 * time, or at the present moment when no reminder time is set.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

import java.util.Calendar;

final class DateClickListener implements View.OnClickListener {

    private final LocateTravelerDialog dialog;

    public DateClickListener(LocateTravelerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Calendar calen = Calendar.getInstance();
        // The dialog treats a reminderTime of 0 or less as unset.
        if (this.dialog.reminderTime > 0) {
            calen.setTimeInMillis(this.dialog.reminderTime);
        }
        ActivityNavigator.showScheduleFragmentWithRange(false, calen.getTimeInMillis()
                , true, -1L, -1L, false, this.dialog.getChildFragmentManager());

    }
}
