/*
 * Stores the dates chosen in the date picker as the current trip's range when the create button is
 * tapped. It reads the arrival and departure millis, converts them with DateUtil, saves the trip
 * and makes it the main trip. It then delivers the result from the dialog's arguments and
 * dismisses the dialog. Nothing happens when no picker was supplied.
 */
package com.velbevik.view.fragment.poi;

import android.view.View;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.util.DateUtil;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;

final class CreateItineraryClickListener implements View.OnClickListener {

    private final ItineraryDateDialog activity;
    private final TowDateFragment dateFragment;

    public CreateItineraryClickListener(ItineraryDateDialog activity, TowDateFragment dateFragment) {
        this.activity = activity;
        this.dateFragment = dateFragment;
    }

    @Override
    public final void onClick(View v) {
        final TowDateFragment tm = dateFragment;

        if (tm != null) {
            activity.getContext();
            AnalyticsReporter.logUserAction("create itinerary");

            Trip current = Trip.getCurrent(SuggestionDao.getInstance(activity.getContext()));

            current.setStartDate(DateUtil.convertTimeZone(tm.getArrivalMillis(), false));
            current.setEndDate(DateUtil.convertTimeZone(tm.getDepartureMillis(), false));

            // The trip is saved before setMainTrip, which receives the trip's pk.
            Trip.saveCurrent(current, true, SuggestionDao.getInstance(activity.getContext()));
            Trip.setMainTrip(current.pk, SuggestionDao.getInstance(activity.getContext()));

            // The result is delivered before dismiss, while the dialog and its arguments are still
            // in place.
            MessageDialog.deliverResultFromArguments(activity);

            activity.dismiss();
        }
    }
}
