/*
 * Forwards map-button taps to NearAccomodationListFragment.onMapButtonClick, which starts the
 * near-my-accommodation map activity from the fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class NearAccomodationMapListener implements View.OnClickListener {
    private final NearAccomodationListFragment fragment;

    public NearAccomodationMapListener(NearAccomodationListFragment nearAccomodationListFragment) {
        this.fragment = nearAccomodationListFragment;
    }

    @Override
    public final void onClick(View view) {
        NearAccomodationListFragment.onMapButtonClick(this.fragment);
    }
}
