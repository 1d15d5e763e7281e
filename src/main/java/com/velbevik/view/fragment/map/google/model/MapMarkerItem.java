/*
 * Cluster item holding a Google Maps marker's position, title, snippet and icon, taken from
 * MarkerOptions when it is built. The clustering library reads it through the ClusterItem getters.
 * The icon has no getter and is read from its public field.
 */
package com.velbevik.view.fragment.map.google.model;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.sharewire.googlemapsclustering.ClusterItem;

public final class MapMarkerItem implements ClusterItem {

    private final LatLng position;
    private final String title;
    public final String snippet;
    public final BitmapDescriptor icon;

    public MapMarkerItem(MarkerOptions options) {
        // options.getPosition() is called twice and must not be null.
        this(options.getPosition().latitude, options.getPosition().longitude, options.getTitle(), options.getSnippet(), options.getIcon());
    }

    private MapMarkerItem(double lat, double lng, String title, String snippet, BitmapDescriptor icon) {
        // The item keeps its own LatLng built from the two coordinates.
        position = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    /**
     * Returns the stored latitude; getLongitude() returns the longitude, getTitle() the title and
     * getSnippet() the snippet.
     */
    @Override
    public double getLatitude() {
        return position.latitude;
    }

    @Override
    public double getLongitude() {
        return position.longitude;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }
}
