package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Starts the route flow. The route itself is opened in onLocationFound once the location is known.
 */
final class EventRouteClickListener implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;

    public EventRouteClickListener(EventDetailDialog transportInfoFragment) {
        this.transportInfoFragment = transportInfoFragment;
    }


    @Override
    public void onClick(View v) {
        // asks for the user's location; the result arrives in onLocationFound with id 305
        transportInfoFragment.requestLocation(305, true, false, true);
    }
}
