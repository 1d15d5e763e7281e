package com.velbevik.view.fragment.map;

import android.view.View;

final class MapFragmentBackClickListener implements View.OnClickListener {

    /**
     * Passes the click to a MapFragmentHostClickListener for the fragment it was built with.
     */
    private final MapFragment fragment;

    public MapFragmentBackClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        new MapFragmentHostClickListener(this.fragment).onClick(v);
    }

}
