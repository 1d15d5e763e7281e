/*
 * Checks in the background whether category 900000 has any rows in the suggestion database, then
 * opens the matching screen. compute runs the cursor query, and onResult runs on the base task's
 * result path after super.onResult. It navigates only while the fragment's activity is still
 * present. A positive count opens the provider-owner dialog, and an empty result opens the
 * nearby-places list for the same category.
 */
package com.velbevik.view.fragment.trip;

import android.database.Cursor;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

final class BookingCheckTask extends BackgroundTask<Boolean> {

    final MtripBaseFragment fragment;

    BookingCheckTask(final MtripBaseFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final Boolean compute() throws Exception {
        return queryHasBookings();
    }

    @Override
    public final void onResult(final Boolean hasBooking) {
        super.onResult(hasBooking);
        // A null result causes no navigation at all. queryHasBookings itself only ever returns
        // true or false.
        if (hasBooking == null) {
            return;
        }
        if (!this.fragment.isActivityGone()) {
            if (hasBooking) {
                ActivityNavigator.showProviderOwnerDialog(900000, true, this.fragment.getChildFragmentManager(), (BaseMtripActivity) this.fragment.getActivity());
            }
            else {
                ActivityNavigator.showNearbyPoiFragment(-1, 102, 900000, R.string.Private_Place, false, this.fragment.getChildFragmentManager());
            }
        }
    }

    private Boolean queryHasBookings() {
        // try-with-resources closes the cursor on every path. A null cursor counts as no bookings.
        // Any exception is logged and reported as false, so the nearby-places list opens instead
        // of the dialog.
        try (Cursor cursor = CategoryQueries.getShowCatPoiCursor(900000,SuggestionDao.getInstance(this.fragment.getContext()))) {
            return cursor != null && cursor.getCount() > 0;
        }
        catch (Exception e) {
            ExceptionReporter.logException(e,false);
            return false;
        }
    }
}
