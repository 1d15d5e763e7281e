package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapReadyListener2 implements OnMapReadyCallback {

	private final JournalMapFragment	fragment;


	public MapReadyListener2(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}


	@Override
	public void onMapReady(GoogleMap arg0) {
		arg0.setOnMapClickListener(new MapClickListener2(this.fragment));
		this.fragment.onLoadFinished();

		this.fragment.getGoogleMapFragment();
	}
}
