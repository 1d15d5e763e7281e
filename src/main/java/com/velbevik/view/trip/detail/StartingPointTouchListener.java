/*
 * Touching the first toggle, the entire-day start, stores 0 under U_ORDER_STARTING_POINT; the
 * value that setInt returns decides whether the touch is consumed.
 */
package com.velbevik.view.trip.detail;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppSettings;

final class StartingPointTouchListener implements android.view.View.OnTouchListener {
    private final SwitchOrderDialog dialog;

    public StartingPointTouchListener(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return AppSettings.setInt(dialog.getContext(), "U_ORDER_STARTING_POINT", 0);
    }
}
