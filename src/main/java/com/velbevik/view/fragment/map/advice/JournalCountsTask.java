/*
 * Reads two journal entry counts through the suggestion DAO on a background thread, then writes
 * them into the place and picture count views of the owning journal map fragment. compute turns
 * the first two count values into strings. onResult receives that array and stops early when the
 * fragment's activity is gone, so the views are not touched after teardown.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Journal;
import com.velbevik.tools.ExceptionReporter;
import com.skobbler.ngx.map.SKMapSurfaceView;

final class JournalCountsTask extends BackgroundTask<Object> {

    final MapJournalFragment map;

    final boolean syncPicturesFirst;

    JournalCountsTask(MapJournalFragment parent) {
        super();
        map = parent;
        syncPicturesFirst = true;
    }

    @Override
    public final Object compute() throws Exception {
        // The result needs at least two elements: index 0 becomes the place count and index 1 the
        // picture count in onResult.
        final int[] entryCounts = Journal.getEntryCounts(SuggestionDao.getInstance(map.getContext()));
        return new String[]{"" + entryCounts[0], "" + entryCounts[1]};
    }

    @Override
    public final void onResult(Object result) {
        final String[] arr = (String[]) result;
        // Checked before any view access, because MapJournalFragment sets both count views to null
        // in its onDestroy.
        if (map.isActivityGone()) {
            return;
        }
        if (arr != null) {
            map.placeCountTV.setText(arr[0]);
            map.pictureCountTV.setText(arr[1]);
        }
        if (!syncPicturesFirst) {
            try {
                SKMapSurfaceView mapSurfaceView = map.map.getMapSurfaceView();
                mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
                map.loadMarkersIn(new BoundingBox(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView
                        .getCurrentMapRegion())));
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }
}
