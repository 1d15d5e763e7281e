package com.velbevik.view.fragment.map;

import android.view.View;

final class MapFragmentHostClickListener implements View.OnClickListener {

    /**
     * Passes the click to MapFragment$1.access$4900 for the host it was built with.
     */
    private final MapFragment$1 host;

    public MapFragmentHostClickListener(MapFragment$1 host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        MapFragment$1.access$4900(this.host);
    }

}
