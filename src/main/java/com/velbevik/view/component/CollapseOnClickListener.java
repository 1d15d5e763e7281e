/*
 * Click handler for menu items that collapses the owning FabMenu first, then reports the clicked
 * view to the menu's item listener.
 */
package com.velbevik.view.component;

import android.view.View;

final class CollapseOnClickListener implements View.OnClickListener {
    private final FabMenu menu;

    public CollapseOnClickListener(FabMenu parent) {
        menu = parent;
    }

    @Override
    public final void onClick(View view) {
        FabMenu parent = menu;
        parent.collapse();
        parent.itemListener.onItemClicked(view);
    }
}
