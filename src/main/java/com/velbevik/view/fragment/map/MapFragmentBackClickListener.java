package com.velbevik.view.fragment.map;

import android.view.View;

final class MapFragmentBackClickListener implements View.OnClickListener {

    /**
     * Passes the click to MapFragment.access$4900 for the fragment it was built with.
     */
    private final MapFragment fragment;

    public MapFragmentBackClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MapFragment.access$4900(this.fragment);
    }

}
