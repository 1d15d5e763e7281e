package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Shared stateless listener; assigning it makes a view clickable so it swallows taps.
 */
final class RouteMapEmptyClickListener implements View.OnClickListener {
    public static final RouteMapEmptyClickListener INSTANCE = new RouteMapEmptyClickListener();

    public RouteMapEmptyClickListener() {
    }

    @Override
    public void onClick(View v) {
        // Intentionally does nothing; the listener only makes the view consume clicks.
    }
}
