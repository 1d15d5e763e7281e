package com.velbevik.view.fragment.map.advice;

import android.view.View;

/**
 * Click listener that opens the selected annotation of the fragment given at construction.
 */
final class ToggleClickListener implements View.OnClickListener {
    private final RoutingMapFragment owner;

    public ToggleClickListener(RoutingMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        RoutingMapFragment.openSelectedAnnotation(this.owner);
    }
}
