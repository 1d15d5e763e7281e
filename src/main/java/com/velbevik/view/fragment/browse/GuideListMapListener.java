/*
 * Forwards taps on the list's map button to GuideBrowserListFragment.onMapButtonClick, which opens
 * the guide browser map from the given fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class GuideListMapListener implements View.OnClickListener {
    private final GuideBrowserListFragment fragment;

    public GuideListMapListener(GuideBrowserListFragment guideBrowserListFragment) {
        this.fragment = guideBrowserListFragment;
    }

    @Override
    public final void onClick(View view) {
        GuideBrowserListFragment.onMapButtonClick(this.fragment);
    }
}
