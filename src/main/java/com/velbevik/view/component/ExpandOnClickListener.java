/*
 * Click handler for the main button of a FabMenu that reads the menu's shared fields to choose one
 * of four outcomes. On expansion it restores the normal tint, animates the icon and overlay, shows
 * every sub-button and makes it clickable, notifies a state listener, and sets the expanded flag.
 */
package com.velbevik.view.component;

import android.view.View;

final class ExpandOnClickListener implements View.OnClickListener {
    private final FabMenu menu;

    public ExpandOnClickListener(FabMenu parent) {
        menu = parent;
    }

    @Override
    public final void onClick(View view) {
        FabMenu parent = menu;
        // With no sub-buttons the click is passed on as an item click on the clicked view itself.
        if (parent.subButtons.size() == 0) {
            parent.itemListener.onItemClicked(view);
        } else if (parent.fabVisible) {
            parent.itemListener.onItemClicked(parent.subButtons.valueAt(0));
        } else if (parent.expanded) {
            parent.collapse();
        } else {
            parent.mainFab.setBackgroundTintList(parent.normalTint);
            if (parent.labelsChangeOnToggle) {
                parent.iconText.setText(":");
            }
            parent.iconText.startAnimation(parent.rotateAntiClockwiseAnimation);
            parent.overlayView.startAnimation(parent.fadeInAnimation);
            parent.overlayView.setVisibility(View.VISIBLE);
            for (int i = 0; i < parent.subButtons.size(); i++) {
                View subButton = parent.subButtons.valueAt(i);
                subButton.setVisibility(View.VISIBLE);
                subButton.startAnimation(parent.openAnimation);
                subButton.setClickable(true);
            }
            if (parent.itemListener instanceof FabMenu.FabMenuStateListener) {
                ((FabMenu.FabMenuStateListener) parent.itemListener).onExpanded();
            }
            // Set last, so the next click takes the collapse branch.
            parent.expanded = true;
        }
    }
}
