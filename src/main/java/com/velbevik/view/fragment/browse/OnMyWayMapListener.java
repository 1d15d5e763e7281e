/*
 * Forwards map-button taps to OnMyWayListFragment.onMapButtonClick, which starts the on-my-way map
 * activity from the fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class OnMyWayMapListener implements View.OnClickListener {
    private final OnMyWayListFragment fragment;

    public OnMyWayMapListener(OnMyWayListFragment onMyWayListFragment) {
        this.fragment = onMyWayListFragment;
    }

    @Override
    public final void onClick(View view) {
        OnMyWayListFragment.onMapButtonClick(this.fragment);
    }
}
