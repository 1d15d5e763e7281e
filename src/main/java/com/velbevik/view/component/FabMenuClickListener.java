/*
 * Collapses the FabMenu when its overlay is clicked, but only while the menu's expanded flag is
 * set. Other clicks do nothing.
 */
package com.velbevik.view.component;

import android.view.View;

final class FabMenuClickListener implements View.OnClickListener {

    private final FabMenu menu;

    public FabMenuClickListener(FabMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        if (menu.expanded) {
            menu.collapse();
        }
    }
}
