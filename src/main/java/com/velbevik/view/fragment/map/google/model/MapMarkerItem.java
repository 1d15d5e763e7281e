package com.velbevik.view.fragment.map.google.model;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.sharewire.googlemapsclustering.b_2;

/**
 * Immutable marker built from a MarkerOptions; position, title, snippet and icon are fixed at
 * construction.
 */
public final class MapMarkerItem implements b_2 {

    private final LatLng position;
    private final String title;
    public final String snippet;
    public final BitmapDescriptor icon;

    /**
     * The options must carry a position, or reading its latitude throws NullPointerException.
     */
    public MapMarkerItem(MarkerOptions options) {
        this(options.getPosition().latitude, options.getPosition().longitude, options.getTitle(), options.getSnippet(), options.getIcon());
    }

    private MapMarkerItem(double lat, double lng, String title, String snippet, BitmapDescriptor icon) {
        position = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    /**
     * Returns the stored latitude; b() returns the longitude, c() the title and d() the snippet.
     */
    @Override
    public double a() {
        return position.latitude;
    }

    @Override
    public double b() {
        return position.longitude;
    }

    @Override
    public String c() {
        return title;
    }

    @Override
    public String d() {
        return snippet;
    }
}
