/*
 * Once the Google map is ready, installs a click listener that hides the JournalMapFragment
 * balloon, then calls the fragment's onLoadFinished; no reference to the map is kept here.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class JournalMapReadyListener implements OnMapReadyCallback {

	private final JournalMapFragment	fragment;


	public JournalMapReadyListener(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}


	@Override
	public void onMapReady(GoogleMap map) {
		map.setOnMapClickListener(new JournalMapClickListener(this.fragment));
		this.fragment.onLoadFinished();

		this.fragment.getGoogleMapFragment();
	}
}
