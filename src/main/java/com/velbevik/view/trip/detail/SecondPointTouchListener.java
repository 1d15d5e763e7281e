package com.velbevik.view.trip.detail;

import android.view.MotionEvent;
import android.view.View;

final class SecondPointTouchListener implements View.OnTouchListener {
    private final SwitchOrderDialog dialog;

    public SecondPointTouchListener(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The second starting point is the user's location; the setting is stored once the
        // location arrives.
        return SwitchOrderDialog.requestStartLocation(dialog);
    }
}
