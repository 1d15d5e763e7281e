/*
 * Search button handler for MapRoutingFragment that opens the search panel through
 * ActivityNavigator in that fragment's child fragment manager.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

final class RoutingSearchClickListener implements View.OnClickListener {

    private final MapRoutingFragment fragment;

    public RoutingSearchClickListener(MapRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // open the panel view
        ActivityNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }
}
