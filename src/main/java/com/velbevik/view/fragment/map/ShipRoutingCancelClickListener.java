/*
 * Cancel icon handler for MapShipRoutingFragment: a click calls onMapLoaded on the fragment's
 * child map and then hides the icon passed in.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

final class ShipRoutingCancelClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;
    private final View cancelView;

    public ShipRoutingCancelClickListener(MapShipRoutingFragment fragment, View cancelView) {
        this.fragment = fragment;
        this.cancelView = cancelView;
    }

    @Override
    public final void onClick(View v) {

        // Needs the fragment's mapFragment to be set when clicked.
        this.fragment.mapFragment.onMapLoaded();
        cancelView.setVisibility(View.GONE);
    }
}
