/*
 * Click handler that opens the map subject filter dialog in the child fragment manager of the
 * MapBaseFragment it was built with.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.view.fragment.dialog.MapSubjectFilterDialog;

final class DisplayOptionClickListener implements View.OnClickListener {
    private final MapBaseFragment fragment;

    public DisplayOptionClickListener(MapBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MapSubjectFilterDialog.showMapSubjectFilter(fragment.getChildFragmentManager());
    }
}
