package com.velbevik.view.travel.menu;

import android.view.View;

final class RowDetailClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.ActivityViewHolder item;
    private final VoyageItemsAdapter.VoyageItemsListener callback;

    @Override
    public final void onClick(final View view) {
        // The location and its name are read at click time, reflecting the holder's latest binding.
        callback.onShowRoute(item.location, item.locationName);
    }

    public RowDetailClickListener(final VoyageItemsAdapter.ActivityViewHolder item, final VoyageItemsAdapter.VoyageItemsListener callback) {
        this.item = item;
        this.callback = callback;
    }
}
