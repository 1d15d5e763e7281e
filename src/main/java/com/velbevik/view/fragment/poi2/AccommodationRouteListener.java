/*
 * Handles clicks on the accommodation transport options by opening TransportOptionDialog for the
 * fragment's item, but only once an item with a positive accoId has loaded.
 */
package com.velbevik.view.fragment.poi2;

import android.view.View;

import com.velbevik.view.fragment.travel.TransportOptionDialog;

final class AccommodationRouteListener implements View.OnClickListener {
    private final AccommodationFragment f;

    public AccommodationRouteListener(AccommodationFragment f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        if (f.item != null && f.item.accoId > 0) {
            TransportOptionDialog.showDialog(f.getFragmentManagerOrNull(), f.item.accoId);
        }
    }
}
