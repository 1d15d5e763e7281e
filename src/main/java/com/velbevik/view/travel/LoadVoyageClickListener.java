/*
 * Click listener bound to one Ancillary and one activity; a click ignores the view and passes both
 * to GuideLoadVoyageActivity.openAncillaryLink, so each listener instance carries its own item.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;
import com.velbevik.view.BaseMtripActivity;

final class LoadVoyageClickListener implements View.OnClickListener {
    private final Ancillary voyage;
    private final BaseMtripActivity activity;

    public LoadVoyageClickListener(Ancillary ancillary, BaseMtripActivity activity) {
        this.voyage = ancillary;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.openAncillaryLink(voyage, activity);
    }
}
