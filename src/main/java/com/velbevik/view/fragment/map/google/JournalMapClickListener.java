/*
 * Hides the JournalMapFragment's balloon on each map tap reported by Google Maps; the tapped
 * position is ignored.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class JournalMapClickListener implements GoogleMap.OnMapClickListener {

	private final JournalMapFragment	fragment;


	public JournalMapClickListener(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}


	@Override
	public void onMapClick(LatLng arg0) {
		this.fragment.hideBalloon();
	}
}
