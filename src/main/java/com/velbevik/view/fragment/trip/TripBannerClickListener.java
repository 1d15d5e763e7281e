/*
 * Forwards each FabMenu item click to the owning TripListFragment's onClick, so the menu shares
 * that fragment's click handling.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import com.velbevik.view.component.FabMenu;

final class TripBannerClickListener implements FabMenu.FabMenuItemListener {
    private final TripListFragment owner;

    public TripBannerClickListener(TripListFragment tripListFragment) {
        owner = tripListFragment;
    }

    @Override
    public final void onItemClicked(View view) {
        owner.onClick(view);
    }
}
