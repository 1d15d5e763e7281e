/*
 * Gallery item-click adapter that forwards each tapped position unchanged to openAmenityPhoto on
 * the panel given at construction.
 */
package com.velbevik.view.fragment.travel;

import com.velbevik.view.gallery.ItemClickListener;

final class PanelIndexListener implements ItemClickListener {
    private final PrivateFlightDialogFragment panel;

    public PanelIndexListener(PrivateFlightDialogFragment panel) {
        this.panel = panel;
    }

    @Override
    public final void onItemClick(int position) {
        panel.openAmenityPhoto(position);
    }
}
