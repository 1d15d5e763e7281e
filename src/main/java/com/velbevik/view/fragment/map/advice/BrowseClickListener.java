/*
 * Provides one shared click listener with an empty handler, set on the browse map's fragment view.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

final class BrowseClickListener implements View.OnClickListener {

    public static final BrowseClickListener INSTANCE = new BrowseClickListener();

    public BrowseClickListener() {
        super();
    }

    @Override
    public final void onClick(View view) {

    }
}
