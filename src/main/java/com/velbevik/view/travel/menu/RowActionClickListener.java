package com.velbevik.view.travel.menu;

import android.view.View;

final class RowActionClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.ActivityViewHolder item;
    private final VoyageItemsAdapter.VoyageItemsListener callback;

    @Override
    public final void onClick(final View view) {
        // item.data is read at click time, so a rebound holder reports its current row.
        callback.onRowAction(item.data);
    }

    public RowActionClickListener(final VoyageItemsAdapter.ActivityViewHolder item, final VoyageItemsAdapter.VoyageItemsListener callback) {
        this.item = item;
        this.callback = callback;
    }
}
