/*
 * Click handler for the lyftButton that CarServiceLoadTask reveals; it calls openRideShare on the
 * task's dialog.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class LyftClickListener implements View.OnClickListener {

    private final CarServiceLoadTask loader;

    public LyftClickListener(CarServiceLoadTask loader) {
        this.loader = loader;
    }

    @Override
    public final void onClick(View v) {
        loader.dialog.openRideShare();
    }
}
