/*
 * Forwards taps on the list's add button to GuideBrowserListFragment.onActionButtonClick for the
 * fragment it was built with, whose mode decides the outcome.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class GuideListActionListener implements View.OnClickListener {
    private final GuideBrowserListFragment fragment;

    public GuideListActionListener(GuideBrowserListFragment guideBrowserListFragment) {
        this.fragment = guideBrowserListFragment;
    }

    @Override
    public final void onClick(View view) {
        GuideBrowserListFragment.onActionButtonClick(this.fragment);
    }
}
