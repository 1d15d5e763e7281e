/*
 * Places marker lists on a GoogleMtripMap and moves the camera to show them: one marker is
 * centered at zoom 17, and several are fitted inside their bounds with 80 px padding.
 * addMarkersAndFit returns the bounds builder so a caller can re-frame later through
 * moveCameraToBounds; addMarkers only places markers.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.google.GoogleMtripMap;

import java.util.ArrayList;
import java.util.List;

final class MarkerBoundsHelper {

	public static void moveCamera(boolean isSingleMarker, LatLngBounds.Builder boundsBuilder, float zoomLevel, GoogleMtripMap map) {
		if (isSingleMarker) {
			// a single marker: center on it at the given zoom level
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().getCenter(), zoomLevel));
		} else {
			// Fitting with padding needs a laid-out map view, and the builder must include at
			// least one point, since build() throws on an empty builder.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 80));
		}
	}


	/**
	 * Add the markers to the map and fit the camera to them
	 */
	public static LatLngBounds.Builder addMarkersAndFit(List<MarkerOptions> subjectMarkers,
			GoogleMtripMap map) {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (subjectMarkers != null && !subjectMarkers.isEmpty()) {
			final int size = subjectMarkers.size();
			for (final MarkerOptions op : subjectMarkers) {
				map.addMarker(op);
				bounds.include(op.getPosition());
			}
			moveCameraToBounds(size == 1, bounds, map);
		}
		return bounds;
	}

	static void moveCameraToBounds(boolean isSingleMarker, LatLngBounds.Builder bounds, GoogleMtripMap map) {
		final float focusZoomLevel = 17f;
		moveCamera(isSingleMarker, bounds, focusZoomLevel, map);
	}

	public static void addMarkers(ArrayList<MarkerOptions> subjectMarkers, GoogleMtripMap map) {
		if (subjectMarkers != null && !subjectMarkers.isEmpty()) {
			for (final MarkerOptions op : subjectMarkers) {
				map.addMarker(op);
			}
		}
	}

}
