/*
 * Click listener that keeps a BaseMapFragment and calls its onMapSetup whenever the view it is
 * attached to is clicked, whichever view that is.
 */
package com.velbevik.view.map;

import android.view.View;

final class ExploreClickListener implements View.OnClickListener {

    private final BaseMapFragment fragment;

    public ExploreClickListener(BaseMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onMapSetup();
    }
}
