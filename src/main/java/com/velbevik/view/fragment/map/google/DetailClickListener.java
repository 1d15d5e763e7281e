/*
 * Click listener that passes the map point it was created for to the fragment's openDetails on
 * every tap, without looking at the tapped view.
 */
package com.velbevik.view.fragment.map.google;

import android.view.View;

import com.velbevik.poi.MapPoint;

final class DetailClickListener implements View.OnClickListener {

    private final AbstractGoogleMapFragment fragment;
    private final MapPoint item;

    public DetailClickListener(AbstractGoogleMapFragment fragment, MapPoint item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        fragment.openDetails(item);
    }
}
