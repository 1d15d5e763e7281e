/*
 * Forwards a FabMenu item click to GuideLoadVoyageActivity.onFabItemClicked, passing the clicked
 * view together with the activity this listener was built with.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.view.component.FabMenu;

final class GuideLoadActionListener implements FabMenu.FabMenuItemListener {
    private final GuideLoadVoyageActivity activity;

    public GuideLoadActionListener(GuideLoadVoyageActivity guideLoadVoyageActivity) {
        this.activity = guideLoadVoyageActivity;
    }

    @Override
    public final void onItemClicked(View view) {
        GuideLoadVoyageActivity.onFabItemClicked(activity, view);
    }
}
