/*
 * Persists the trip state for one guide name in the background. If that succeeds, it logs a
 * view_item analytics event and opens the screen that matches the tapped view. compute passes the
 * guide name and the DAO to TravelHelper.storeTripState. onResult switches on viewId between the
 * exploration map, the guide screen, and the trip screen or trip entry. Each branch that navigates
 * first sets the translated city POI filter.
 */
package com.velbevik.view.travel;

import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripActivity;
import com.tahiti.R;

/**
 * Stores trip state for a guide name and then opens the map, the guide, or the trip screen for
 * viewId. Navigation happens only when storeTripState returned true.
 */
final class TripStateOpenTask extends BackgroundTask {

    final String guideName;
    /**
     * viewId is compared against R.id values in onResult to pick the destination.
     */
    final BaseMainMtripActivity target; final  int viewId;
    /**
     * tripId holds the constructor's startDay argument and is logged as item_id for the trip
     * views.
     */
    final int tripId;

    TripStateOpenTask(String guideName, BaseMainMtripActivity baseMainMtripActivity, int viewId, int startDay) {
        this.guideName = guideName;
        target = baseMainMtripActivity;
        this.viewId = viewId;
        tripId = startDay;
    }

    @Override
    public Object compute() throws Exception {
        // The Boolean from storeTripState is returned unchanged and becomes onResult's argument.
        return TravelHelper.storeTripState(this.guideName, SuggestionDao.getInstance(this.target.getApplicationContext()));
    }

    @Override
    public void onResult(Object result) {
        // The cast matches compute, which returns storeTripState's result directly.
        Boolean state = (Boolean) result;
        super.onResult(state);

        // A null or false state means storing failed, so no navigation happens.
        if (this.target != null && !this.target.isFinishing() && state != null && state) {
            final Context applicationContext = this.target.getApplicationContext();
            // The map and guide cases log guideName as both item_id and item_name. The trip cases
            // log tripId under the fixed name "main".
            switch (this.viewId) {
                case R.id.mapRL:
                    AnalyticsHelper.logEvent2(applicationContext, "view_item", new BundleBuilder().putString("item_id", this.guideName).putString("item_name", this.guideName).putString("item_category", "map").bundle);
                    AppSettings2.setFilterCityPoiTranslated(applicationContext);
                    ActivityNavigator.openExplorationMap(this.target);
                    return;
                case R.id.guideRL:
                    AnalyticsHelper.logEvent2(applicationContext, "view_item", new BundleBuilder().putString("item_id", this.guideName).putString("item_name", this.guideName).putString("item_category", "destination").bundle);
                    AppSettings2.setFilterCityPoiTranslated(applicationContext);
                    ActivityNavigator.startActivityClass(GuideActivity.class, true, this.target);
                    return;
                case R.id.myTripRL:
                // Both view ids fall through to the same branch, so they open the same trip
                // screen.
                case R.id.trip_container_o_trips_2:
                    AnalyticsHelper.logEvent2(applicationContext, "view_item", new BundleBuilder().putInt("item_id", this.tripId).putString("item_name", "main").putString("item_category", "itinerary").bundle);
                    AppSettings2.setFilterCityPoiTranslated(applicationContext);
                    // The choice depends on the current trip in the database: with dates it opens
                    // TripActivity, and without them the trip entry screen.
                    if (Trip.getCurrent(SuggestionDao.getInstance(applicationContext)).hasDates()) {
                        ActivityNavigator.startActivityClass(TripActivity.class, true, this.target);
                        return;
                    } else {
                        ActivityNavigator.openTripEntry(this.target);
                        return;
                    }
                // Any other viewId stores the state but opens nothing.
                default:
                    return;
            }
        }
    }


}
