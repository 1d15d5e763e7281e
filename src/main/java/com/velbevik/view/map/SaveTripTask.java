/*
 * Background task that saves where the user is in a trip map. In the background it writes the
 * current trip's day and period, then the map position, zoom, subject and POI settings for the
 * owning activity, and finally updates the activity's first-day, period and visit-state fields.
 * The main-thread callback then shows the POI dialog for the drafted item, unless the activity is
 * finishing.
 */
package com.velbevik.view.map;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.trip.detail.PoiDialog;

final class SaveTripTask extends BackgroundTask {
    /**
     * owner.activity is used from compute() in the background and from onResult() on the main
     * thread.
     */
    final BaseTripMapActivity.TripSession owner;
    final BaseTripMapActivity.TripDraft draft;
    final int position;
    final int zoom;

    SaveTripTask(BaseTripMapActivity.TripSession sourceParam, BaseTripMapActivity.TripDraft itemParam, int positionParam, int zoomParam) {
        super();
        this.owner = sourceParam;
        this.draft = itemParam;
        this.position = positionParam;
        this.zoom = zoomParam;
    }

    @Override
    public final void onResult(Object obj) {
        if(!owner.activity.isFinishing()) {
            PoiDialog.show(position, draft.subjectId, draft.label, draft.poiId, draft.showFlag, owner.activity.getSupportFragmentManager());
        }
    }

    @Override
    public final Object compute() throws Exception {
        final SuggestionDao dao = SuggestionDao.getInstance(owner.activity.getApplicationContext());
        // The trip is changed in memory first; updateDayAndPeriod then writes the same values by
        // trip pk and shareId.
        final Trip currentTrip = Trip.fetchCurrent(dao);
        currentTrip.dayNumber = owner.activity.getCurrentDay();
        currentTrip.period = draft.period;
        Trip.updateDayAndPeriod(currentTrip.dayNumber, currentTrip.period, currentTrip.pk, currentTrip.shareId, dao);
        final AppSettings settings = AppSettings.getInstance(owner.activity.getApplicationContext());
        settings.putInt(owner.activity.getPoiKey(), position);

        // zoom level
        if (owner.activity.mapFragment.map instanceof GoogleMtripMap) {
            settings.putInt(owner.activity.getZoomKey(), zoom);
        } else {
            settings.putInt(owner.activity.getZoomKey(), owner.activity.mapFragment.getZoomLevel());
        }
        settings.putInt(owner.activity.getCurrentSubjectKey(), draft.subjectId);
        settings.putInt(owner.activity.getPositionKey(), draft.poiId);

        // dayType 1 means the first day. Otherwise currentPeriod comes from periodFor(dayType -
        // 1), so dayType 3 uses periodFor(2). On the first day currentPeriod keeps its old value.
        owner.activity.firstDay = draft.dayType == 1;
        if (!owner.activity.firstDay) {
            owner.activity.currentPeriod = owner.periodFor(draft.dayType - 1);
        }
        owner.activity.visitState.period = draft.period;
        return null;
    }
}
