package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapClickListener2 implements GoogleMap.OnMapClickListener {

	private final JournalMapFragment	fragment;


	public MapClickListener2(JournalMapFragment journalMapFragment) {
		this.fragment = journalMapFragment;
	}


	@Override
	public void onMapClick(LatLng arg0) {
		this.fragment.hideBalloon();
	}
}
