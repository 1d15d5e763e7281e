/*
 * Forwards add-button taps to OnMyWayListFragment.onActionButtonClick, which clears the
 * categories, returns RESULT_OK and opens the trip or map.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class OnMyWayActionListener implements View.OnClickListener {
    private final OnMyWayListFragment fragment;

    public OnMyWayActionListener(OnMyWayListFragment onMyWayListFragment) {
        this.fragment = onMyWayListFragment;
    }

    @Override
    public final void onClick(View view) {
        OnMyWayListFragment.onActionButtonClick(this.fragment);
    }
}
