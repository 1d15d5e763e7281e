/*
 * Search button handler for MapShipRoutingFragment that opens the search panel through
 * ActivityNavigator in that fragment's child fragment manager on each click.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

final class ShipRoutingSearchClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;

    public ShipRoutingSearchClickListener(MapShipRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // open the panel view
        ActivityNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }
}
