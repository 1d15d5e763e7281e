package com.velbevik.view.fragment.search;

import android.view.View;

/**
 * Clears the street search field. It may run only after onCreateView, since it uses the
 * fragment's edit text and progress bar.
 */
final class CleanButtonClickListener implements View.OnClickListener {

    private final StreetSearchFragment owner;

    public CleanButtonClickListener(StreetSearchFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        StreetSearchFragment.clearSearch(this.owner);
    }
}
