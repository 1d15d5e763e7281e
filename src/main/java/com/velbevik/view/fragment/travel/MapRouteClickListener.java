/*
 * Click handler for mapRouteBtn. It asks the dialog for the device location with request id 305,
 * and the dialog's onLocationFound answers by opening directions to the airport.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class MapRouteClickListener implements View.OnClickListener {

    private final CruiseTransportDialog fragment;

    public MapRouteClickListener(CruiseTransportDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.requestLocation(305, true, false, true);
    }
}
