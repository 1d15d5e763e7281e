/*
 * Click handler holding one JSON item from construction; every click hands that item to the
 * panel's openTransportDialog without reading the clicked view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PanelItemClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment panel;
    private final org.json.JSONObject item;

    public PanelItemClickListener(PrivateFlightDialogFragment panel, org.json.JSONObject item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        panel.openTransportDialog(item);
    }
}
