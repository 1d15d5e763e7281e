/*
 * Click handler that fixes a row position when built and passes it to the panel's openFlight on
 * each click, so each row needs its own instance.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PanelPositionClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment panel;
    private final int position;

    public PanelPositionClickListener(PrivateFlightDialogFragment panel, int position) {
        this.panel = panel;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        panel.openFlight(position);
    }
}
