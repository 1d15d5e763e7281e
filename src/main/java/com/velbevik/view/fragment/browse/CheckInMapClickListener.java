/*
 * Tapping the view opens GuideBrowserMapCheckInActivity through ActivityNavigator, launched from
 * the given fragment's host activity; GuideCheckInListFragment installs this listener on its map
 * button.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;

final class CheckInMapClickListener implements View.OnClickListener {

    private final GuideCheckInListFragment fragment;

    public CheckInMapClickListener(GuideCheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ActivityNavigator.startActivityClass(GuideBrowserMapCheckInActivity.class, true, fragment.getActivity());
    }
}
