/*
 * Click handler that calls openLumoWebsite on its panel for every click, whichever view was
 * clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PanelRefreshClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment panel;

    public PanelRefreshClickListener(PrivateFlightDialogFragment panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        panel.openLumoWebsite();
    }
}
