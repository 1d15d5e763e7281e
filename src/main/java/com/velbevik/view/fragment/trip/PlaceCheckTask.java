/*
 * compute asks Poi.hasAccommodation against the suggestion DAO of the fragment's context. onResult
 * runs after super.onResult and chooses the screen only while the fragment's activity still
 * exists.
 */
package com.velbevik.view.fragment.trip;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

/**
 * Runs the accommodation check off the main thread. A false result opens the nearby-places list for
 * category 900000; true opens that category's accommodation screen.
 */
final class PlaceCheckTask extends BackgroundTask<Boolean> {
    final MtripBaseFragment fragment;

    PlaceCheckTask(final MtripBaseFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Boolean hasBooking) {
        super.onResult(hasBooking);
        if (!this.fragment.isActivityGone()) {
            // Unlike BookingCheckTask, this task opens the nearby list with the boolean flag true,
            // and it has no null check before unboxing.
            if (!hasBooking) {
                ActivityNavigator.showNearbyPoiFragment(-1, 102, 900000, R.string.Private_Place, true, this.fragment.getChildFragmentManager());
            }
            else {
                DocumentHelper.showScreen(900000, this.fragment.getActivity(), true, ScreenOrigin.ACCOMODATION);
            }
        }
    }

    @Override
    public final Boolean compute() throws Exception {
        return Poi.hasAccommodation(SuggestionDao.getInstance(this.fragment.getContext()));
    }
}
