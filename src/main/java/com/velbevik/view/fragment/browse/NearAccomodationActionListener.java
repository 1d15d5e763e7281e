/*
 * Forwards add-button taps to NearAccomodationListFragment.onActionButtonClick, which clears the
 * category selection, returns RESULT_OK and opens the trip or map screen.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class NearAccomodationActionListener implements View.OnClickListener {
    private final NearAccomodationListFragment fragment;

    public NearAccomodationActionListener(NearAccomodationListFragment nearAccomodationListFragment) {
        this.fragment = nearAccomodationListFragment;
    }

    @Override
    public final void onClick(View view) {
        NearAccomodationListFragment.onActionButtonClick(this.fragment);
    }
}
