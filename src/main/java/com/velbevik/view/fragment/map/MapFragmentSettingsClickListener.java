/*
 * Opens the transport map from the activity of the host's map child on click. mapFragment must
 * already be set.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.ActivityNavigator;

final class MapFragmentSettingsClickListener implements View.OnClickListener {

    private final MapFragment host;

    public MapFragmentSettingsClickListener(MapFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        ActivityNavigator.openTransportMap(this.host.mapFragment.getActivity());
    }
}
