/*
 * Click listener for the guide's back button; every click dismisses the owning
 * AirportGuideFragment.
 */
package com.velbevik.view.fragment.airportguide;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final AirportGuideFragment fragment;

    public DismissClickListener(final AirportGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
