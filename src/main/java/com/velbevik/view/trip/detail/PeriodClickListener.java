/*
 * Saves the period that a clicked radio button stands for. The period is written for the visit in
 * the background, and then the dialog and a listener are updated on the result.
 */
package com.velbevik.view.trip.detail;

import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;

final class PeriodClickListener implements android.view.View.OnClickListener {
    private final PeriodListLoader listener;

    public PeriodClickListener(PeriodListLoader listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(final View b) {
        final SwitchPoiDialog dialog = listener.dialog;
        // PeriodListLoader sets each radio button's id to its period type id, so the view id is
        // the period to store.
        final int periodId = b.getId();
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                try {
                    Trip.setVisitPeriodType(dialog.visitId, periodId, SuggestionDao.getInstance(dialog.getContext()));
                } catch (Exception e) {
                    // Errors are logged and swallowed, so onResult runs and notifies listeners
                    // either way.
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public final void onResult(Object r) {
                super.onResult((Void) r);
                dialog.refreshClosedState(periodId);
                // The parent fragment takes precedence over the activity; if neither implements
                // PoiSwitchListener, nobody is notified.
                if (dialog.getParentFragment() instanceof SwitchPoiDialog.PoiSwitchListener) {
                    ((SwitchPoiDialog.PoiSwitchListener) dialog.getParentFragment()).onVisitChanged();
                } else if (dialog.getActivity() instanceof SwitchPoiDialog.PoiSwitchListener) {
                    ((SwitchPoiDialog.PoiSwitchListener) dialog.getActivity()).onVisitChanged();
                }
            }
        });
    }
}
