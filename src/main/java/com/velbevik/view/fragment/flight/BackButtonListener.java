package com.velbevik.view.fragment.flight;

import android.view.View;

/**
 * Back button handler that dismisses the flight dialog without saving.
 */
final class BackButtonListener implements View.OnClickListener {
    private final FlightResultDialog dialog;

    public BackButtonListener(FlightResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
