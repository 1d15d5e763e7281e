/*
 * Forwards every click on its view to the owning LoadTravelFragment's onTabClicked, passing the
 * clicked view along.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TravelItemClickListener implements View.OnClickListener {
    private final LoadTravelFragment fragment;

    public TravelItemClickListener(LoadTravelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
      fragment.onTabClicked(v);
    }
}
