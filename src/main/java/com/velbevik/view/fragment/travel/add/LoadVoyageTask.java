/*
 * In edit mode, loads the main voyage in the background and fills the form with its id, name and
 * dates. The id it stores on the fragment is what makes the delete button ready.
 */
package com.velbevik.view.fragment.travel.add;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.poi.VoyageQueries;

final class LoadVoyageTask extends BackgroundTask {

    final TravelCreateFragment fragment;

    LoadVoyageTask(TravelCreateFragment c) {
        this.fragment = c;
    }

    @Override
    public final Object compute() throws Exception {
        DatabaseAccess db = SuggestionDao.getInstance(fragment.getContext());
        return VoyageQueries.loadMainVoyage(false,false,db);
    }

    @Override
    public final void onResult(Object result) {
        TripDetails td = (TripDetails)result;
        super.onResult(td);

        if (fragment.isActivityGone() || td == null) {
            return;
        }

        fragment.voyageId = td.tripId;
        fragment.travelNameField.replaceText(td.name);
        if (td.travelDates != null) {
            // -1 marks a missing date. Dates are applied only when both are positive, so a trip
            // with only a start date keeps the form's default range of now to seven days ahead.
            long millis1 = -1;
            if (td.travelDates[0] != null) {
                millis1 = td.travelDates[0].getTime();
            }
            long millis2 = -1;
            if (td.travelDates[1] != null) {
                millis2 = td.travelDates[1].getTime();
            }
            if (millis1 > 0 && millis2 > 0) {
                fragment.dateFragment.setDates(millis1,millis2,true,fragment.getContext());
            }
        }
    }
}
