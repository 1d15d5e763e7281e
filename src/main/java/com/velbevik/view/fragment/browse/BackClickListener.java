/*
 * Click handler for the back button that closes the owning GuideBrowserBackListFragment by calling
 * its dismissSelf() whenever the button is tapped.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final GuideBrowserBackListFragment fragment;

    public BackClickListener(GuideBrowserBackListFragment guideBrowserBackListFragment) {
        this.fragment = guideBrowserBackListFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.dismissSelf();
    }
}
