/*
 * Background task that swaps the visits of two trip days and then makes the second day current.
 * Back on the UI thread it shows a toast, delivers the second day as a result string and dismisses
 * the switch dialog. It is started by SwitchDayClickListener with the trip's day number and the
 * calendar position.
 */
package com.velbevik.view.trip.detail;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

final class SwitchDayCallback extends BackgroundTask{
    final SwitchDayDialog switchDayDialog;
    /**
     * dayA is the trip's day number and dayB the calendar position, both taken at click time.
     */
    final int dayA;
    final int dayB;

    SwitchDayCallback(SwitchDayDialog switchDayDialog, int dayA, int dayB) {
        this.switchDayDialog = switchDayDialog;
        this.dayA = dayA;
        this.dayB = dayB;
    }

    @Override
    public final Object compute() throws Exception {
        return switchDays();
    }

    @Override
    public final void onResult(Object result) {
        super.onResult(result);
        // With the activity gone, there is no toast, no result and no dismiss.
        if (!switchDayDialog.isActivityGone()) {
            TripHelper.showShortToastRes(R.string.Your_days_have_been_switched, switchDayDialog.getActivity());
            DialogHelper.deliverResultWithData(
                    switchDayDialog,
                    (dayA > 0 && dayB > 0) ? dayB + "" : "2");
            switchDayDialog.dismiss();
        }
    }

    private Void switchDays() {
        try {
            int firstDay = 1;
            int secondDay = 2;
            // Both days must be positive; otherwise days 1 and 2 are swapped.
            if (dayA > 0 && dayB > 0) {
                firstDay = dayA;
                secondDay = dayB;
            }
            Trip.swapVisitDays(firstDay, secondDay, SuggestionDao.getInstance(switchDayDialog.getContext()));
            // The current day is set to the day the visits moved to, for the trip's pk and
            // shareId.
            Trip.updateCurrentDay(SuggestionDao.getInstance(switchDayDialog.getContext()), secondDay, switchDayDialog.tripData.pk, switchDayDialog.tripData.shareId);
        } catch (Exception e) {
            // The error is logged and not rethrown, and compute still returns null.
            ExceptionReporter.logException(e,false);
        }
        return null;
    }
}
