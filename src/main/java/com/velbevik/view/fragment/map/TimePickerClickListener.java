/*
 * Opens a time picker in the dialog's child fragment manager, preset to the dialog's saved
 * reminder time.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

import java.util.Calendar;

final class TimePickerClickListener implements View.OnClickListener {
    private final CruiseRouteMapDialog dialog;

    public TimePickerClickListener(CruiseRouteMapDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        // A savedTime of 0 or less means none was chosen, so the picker starts at the current hour
        // and minute.
        if (dialog.savedTime > 0) {
            calendar.setTimeInMillis(dialog.savedTime);
        }
        ActivityNavigator.showCameraFragment(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                dialog.getChildFragmentManager()
        );
    }
}
