package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Shared listener with no state; every click goes to RoutingMapFragment.onBackgroundClick, whichever view was tapped.
 */
final class CloseClickListener implements View.OnClickListener {
    public static final CloseClickListener INSTANCE = new CloseClickListener();
    public CloseClickListener() {
    }

    @Override
    public final void onClick(View v) {
        RoutingMapFragment.onBackgroundClick();
    }
}
