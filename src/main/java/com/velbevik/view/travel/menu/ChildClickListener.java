package com.velbevik.view.travel.menu;

import android.view.View;

final class ChildClickListener implements View.OnClickListener {
    private final VoyageItemsAdapter.CruiseViewHolder owner;

    @Override
    public final void onClick(final View view) {
        // The listener is looked up through the owner on each click, not captured at construction.
        owner.adapter.listener.onChildClicked(owner.childData);
    }

    public ChildClickListener(final VoyageItemsAdapter.CruiseViewHolder owner) {
        this.owner = owner;
    }
}
