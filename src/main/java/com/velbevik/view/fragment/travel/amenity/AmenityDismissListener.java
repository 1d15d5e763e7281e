/*
 * Click listener that dismisses the AmenityFragment it was built with, wired to that fragment's
 * back button.
 */
package com.velbevik.view.fragment.travel.amenity;

import android.view.View;

final class AmenityDismissListener implements View.OnClickListener {
    private final AmenityFragment fragment;

    public AmenityDismissListener(final AmenityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.dismiss();
    }

}
