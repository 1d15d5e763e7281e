/*
 * Handles taps on the callout bubble. With no recorded annotation it hides the callout; otherwise
 * it opens the tapped annotation's POI pager inside the fragment's child fragment manager.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.View;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;

final class ShowAnnotationClickListener implements View.OnClickListener {
    private final RouteMapFragment owner;

    public ShowAnnotationClickListener(RouteMapFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // Hiding the callout stops onMapStateChanged from showing it again, because that check
        // needs the callout to be visible.
        if (this.owner.annotation == null) {
            this.owner.calloutView.setVisibility(View.GONE);
        }
        else {
            // The annotation's unique id is looked up as a POI id to find its subject id for the
            // pager.
            CameraFragment
                    .showPoiPager(11000, this.owner.annotation.getUniqueID(),
                            Poi.findSubjectId(this.owner.annotation.getUniqueID(), SuggestionDao.getInstance(this.owner.getContext())),
                            false, 0, this.owner.getChildFragmentManager());
        }
    }
}
