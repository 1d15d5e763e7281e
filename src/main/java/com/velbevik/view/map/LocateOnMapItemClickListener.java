/*
 * Binds one PlaceAction to a click handler: each click calls
 * LocateOnMapActivity.onPlaceItemClicked with the stored activity and that same item, so each
 * instance serves exactly one item.
 */
package com.velbevik.view.map;

import android.view.View;

import com.velbevik.model.PlaceAction;

final class LocateOnMapItemClickListener implements View.OnClickListener {

    private final LocateOnMapActivity activity;
    private final PlaceAction item;

    public LocateOnMapItemClickListener(LocateOnMapActivity activity, PlaceAction item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        LocateOnMapActivity.onPlaceItemClicked(this.activity, this.item);
    }
}
