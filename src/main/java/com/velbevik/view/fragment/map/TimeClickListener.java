/*
 * Passes the hour and minute of the dialog's reminder to ActivityNavigator.showCameraFragment in
 * the dialog's child fragment manager. When reminderTime is 0 or less, it uses the current hour
 * and minute.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

import java.util.Calendar;

final class TimeClickListener implements View.OnClickListener {

    private final LocateTravelerDialog dialog;

    public TimeClickListener(LocateTravelerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Calendar calen = Calendar.getInstance();
        if (this.dialog.reminderTime > 0) {
            calen.setTimeInMillis(this.dialog.reminderTime);
        }
        ActivityNavigator.showCameraFragment(calen.get(Calendar.HOUR_OF_DAY), calen.get(Calendar.MINUTE),
                this.dialog.getChildFragmentManager());
    }
}
