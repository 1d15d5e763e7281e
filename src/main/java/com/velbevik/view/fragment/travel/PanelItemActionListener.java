/*
 * Click handler bound to one JSON item at construction; each click passes that same item to the
 * panel's openFlightDialog, whichever view was clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PanelItemActionListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment panel;
    private final org.json.JSONObject item;

    public PanelItemActionListener(PrivateFlightDialogFragment panel, org.json.JSONObject item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        panel.openFlightDialog(item);
    }
}
