/*
 * Shows the trip layout and decides, in the background, where the user goes when leaving it.
 * exitFlow clears the stored tab index and returns 7 when the current trip has dates and visits,
 * otherwise 8; onResult maps 7 to GuideActivity and 8 to the trip entry screen. Routes chosen on
 * another screen come back through onActivityResult, and closing an add-item view restarts the
 * activity.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.transport.AddItemCallback;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

public class TripActivity extends BaseMtripActivity implements AddItemCallback {
    @Override
    public final void exitFlow() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadState();
            }

            @Override
            public final void onResult(Object o) {
                // Each code opens one destination; loadState yields 7 or 8, with 8 also as its
                // fallback when an error occurs.
                switch ((Integer) o) {
                    case 1:
                        ActivityNavigator.openExplorationMap((Activity) TripActivity.this);
                        break;
                    case 2:
                        TripActivity.this.finish();
                        return;
                    case 3:
                        ActivityNavigator.openTravelLogin(44, TripActivity.this);
                        return;
                    case 4:
                        ActivityNavigator.openVoyage(true, false, TripActivity.this);
                        return;
                    case 5:
                        ActivityNavigator.openSuggestedItinerary(TripActivity.this);
                        break;
                    case 6:
                        ActivityNavigator.openMoreSearch(TripActivity.this);
                        return;
                    case 7:
                        ActivityNavigator.startActivityClass(GuideActivity.class, true, TripActivity.this);
                        return;
                    case 8:
                        ActivityNavigator.openTripEntry(TripActivity.this);
                        return;
                }
            }

            private Integer loadState() {
                try {
                    TripActivity.this.getApplicationContext();
                    // The saved tab selection is cleared before leaving, so the next visit starts
                    // with no tab stored.
                    AppSettings.getInstance(TripActivity.this.getApplicationContext()).removeKey("SELECTED_TAB_INDEX");
                    // A trip with both dates and visits goes back to the guide; otherwise the user
                    // is sent to trip entry to fill it in.
                    if (Trip.getCurrent(SuggestionDao.getInstance(TripActivity.this.getApplicationContext())).hasDatesAndVisits()) {
                        return 7;
                    }
                    return 8;
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e,false);
                    // Any error while reading the trip falls back to the trip entry screen.
                    return 8;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 304 and 645 returning OK carry a route that starts with the stored end POI
        // id.
        if (resultCode == RESULT_OK && (requestCode == 304 || requestCode == 645)) {
            MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getApplicationContext()), this);
        }
        // The base class still gets every result after the route handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void notifyClosed() {
        // Closing the add-item view restarts the activity so that it shows the updated trip.
        restart();
    }

    @Override
    public final void notifyItemSelected(int index) {

    }

    @Override
    public final void notifyUpdated() {

    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        try {
            // If inflating the layout throws, the error is logged and the user is sent to
            // GuideActivity instead.
            setContentView(R.layout.trip_activity);
        }
        catch (Exception e) {
            ExceptionReporter.logException(e,false);
            ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
        }
    }
}
