package com.velbevik.view.fragment.map.google;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;

/**
 * Runs once the map is ready. It computes the bounds of all items off the main thread, then sets
 * up the map in order.
 */
final class BoundingBoxLoadTask extends BackgroundTask {
    final DialogHelper dialog;

    BoundingBoxLoadTask(DialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onResult(final Object box) {
        if(dialog.isActivityGone())
            return;

        if(dialog.map != null) {

            // The info window adapter is set first. showMapDef then supplies the bounds that
            // initLocation moves the camera to.
            dialog.onLoadFinished();
            ((GoogleMtripMap) dialog.map).showMapDef((BoundingBox) box, false, false);

            dialog.initLocation();
            dialog.initLocationListener();

            // Enable my location.
            ((GoogleMtripMap) dialog.map).setEnableMyLocation(true);
        } else if(dialog.map == null) {
            // The map went missing before the bounds finished loading.
            dialog.onNoMapAvailable();
        }
    }

    @Override
    public final Object compute() throws Exception {
        return BoundingBox.getDefaultBox(SuggestionDao.getInstance(dialog.getContext()));
    }

    @Override
    public final void onPrepare() {
    }
}
