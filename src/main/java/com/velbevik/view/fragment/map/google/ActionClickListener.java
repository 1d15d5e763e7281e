/*
 * Click listener that, whenever its view is tapped, hands the map point it was built with to the
 * fragment's performAction, ignoring the view itself.
 */
package com.velbevik.view.fragment.map.google;

import android.view.View;

import com.velbevik.poi.MapPoint;

final class ActionClickListener implements View.OnClickListener {

    private final AbstractGoogleMapFragment fragment;
    private final MapPoint item;

    public ActionClickListener(final AbstractGoogleMapFragment fragment, final MapPoint item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(final View view) {
        fragment.performAction(item);
    }
}
