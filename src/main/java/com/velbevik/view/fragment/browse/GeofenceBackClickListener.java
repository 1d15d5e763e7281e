/*
 * Tapping the view opens GuideBrowserMapActivity through ActivityNavigator, launched from the
 * given fragment's host activity; GeofenceListFragment installs it on its map button, which that
 * fragment also hides.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.map.GuideBrowserMapActivity;

final class GeofenceBackClickListener implements View.OnClickListener {

    private final GeofenceListFragment fragment;

    public GeofenceBackClickListener(GeofenceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ActivityNavigator.startActivityClass(GuideBrowserMapActivity.class, true, fragment.getActivity());
    }
}
