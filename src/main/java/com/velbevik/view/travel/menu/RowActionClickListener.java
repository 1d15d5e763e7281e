package com.velbevik.view.travel.menu;

import android.view.View;

final class RowActionClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.ActivityViewHolder item;
    private final VoyageItemsAdapter.VoyageItemsListener callback;

    @Override
    public final void onClick(final View view) {
        // item.tripId is read at click time, so a rebound holder reports its current row.
        callback.onItemClick(item.tripId);
    }

    public RowActionClickListener(final VoyageItemsAdapter.ActivityViewHolder item, final VoyageItemsAdapter.VoyageItemsListener callback) {
        this.item = item;
        this.callback = callback;
    }
}
