/*
 * Stores a trip's new day and period, both on the given Trip object and through
 * Trip.updateDayAndPeriod in the database. When that finishes it opens SwitchPoiDialog with the
 * visit, POI, subject and label passed at construction. All fields are fixed in the constructor,
 * so one task instance describes exactly one change.
 */
package com.velbevik.view.fragment.trip;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.trip.detail.SwitchPoiDialog;

public final class SaveTripDetailsTask extends BackgroundTask<Void> {

    final int dayNumber;
    final int period;
    final MtripBaseFragment fragment;
    final int visitId;
    final int poiId;
    final int subjectId;
    final String label;
    final Trip trip;

    public SaveTripDetailsTask(final Trip trip, final int dayNumber, final int period, final MtripBaseFragment fragment, final int visitId, final int poiId, final int subjectId, final String label) {
        super();
        this.trip = trip;
        this.dayNumber = dayNumber;
        this.period = period;
        this.fragment = fragment;
        this.visitId = visitId;
        this.poiId = poiId;
        this.subjectId = subjectId;
        this.label = label;
    }

    @Override
    public final Void compute() throws Exception {
        return saveTripDetails();
    }

    @Override
    public final void onResult(final Void data) {
        super.onResult(data);
        if (!this.fragment.isActivityGone()) {
            // The dialog receives the task's period, the same value just written to the trip.
            SwitchPoiDialog.open(this.fragment.getChildFragmentManager(), period, this.visitId, this.poiId, this.subjectId, this.label);
        }

    }

    private Void saveTripDetails() {
        try {
            // The in-memory fields are set before the database write, so the Trip object reflects
            // the new day and period even when the update throws.
            this.trip.dayNumber = this.dayNumber;
            this.trip.period = this.period;
            Trip.updateDayAndPeriod(this.trip.dayNumber, this.trip.period, this.trip.pk, this.trip.shareId, SuggestionDao.getInstance(this.fragment.getContext()));
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // Exceptions are only logged, so onResult still opens the dialog after a failed save.
        return null;
    }
}
