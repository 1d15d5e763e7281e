package com.velbevik.view.travel.menu;

import android.view.View;

// Common actions listeners
final class HeaderClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.AccommodationViewHolder item;
    private final VoyageItemsAdapter.OnItemActionListener callback;

    @Override
    public final void onClick(final View view) {
        // accommodationId is read at click time, so the current binding of a reused holder is passed.
        callback.onPositionSelected(item.accommodationId);
    }

    public HeaderClickListener(final VoyageItemsAdapter.AccommodationViewHolder item, final VoyageItemsAdapter.OnItemActionListener callback) {
        this.item = item;
        this.callback = callback;
    }
}
