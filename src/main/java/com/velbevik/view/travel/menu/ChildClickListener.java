package com.velbevik.view.travel.menu;

import android.view.View;

final class ChildClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.CruiseViewHolder owner;

    @Override
    public final void onClick(final View view) {
        // The owner handles the click as a tap on its own card.
        owner.onClick(view);
    }

    public ChildClickListener(final VoyageItemsAdapter.CruiseViewHolder owner) {
        this.owner = owner;
    }
}
