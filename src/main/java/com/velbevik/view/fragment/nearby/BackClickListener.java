/*
 * Closes the hosting nearby fragment through dismissSelf when the back button wired up in
 * setupViews is tapped.
 */
package com.velbevik.view.fragment.nearby;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private final BaseNearbyFragment fragment;

    public BackClickListener(BaseNearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismissSelf();
    }
}
