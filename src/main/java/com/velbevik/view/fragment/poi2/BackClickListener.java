/*
 * Forwards every click on the view it is attached to to the owning pager fragment's dismissSelf,
 * whichever view was clicked.
 */
package com.velbevik.view.fragment.poi2;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final BasePoiPagerFragment owner;

    public BackClickListener(BasePoiPagerFragment poiPagerFragment) {
        owner = poiPagerFragment;
    }

    @Override
    public final void onClick(View v) {
        owner.dismissSelf();
    }
}
