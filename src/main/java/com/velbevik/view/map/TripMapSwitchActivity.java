/*
 * Trip map variant with its own layout that reports TripMapActivity as its activity class and
 * sends the switch action to TripActivitySwitchActivity.
 */
package com.velbevik.view.map;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.tahiti.R;

public class TripMapSwitchActivity extends
		TripMapActivity {

	@Override
	protected final int getLayoutId() {
		return R.layout.trip_map_switch_activity;
	}

	@Override
	public final void exitFlow() {
		final AppSettings appSettings = AppSettings.getInstance(this
				.getApplicationContext());
		// Clears the map's saved settings keys before leaving; a plan with dates goes to
		// TripActivitySwitchActivity, and anything else opens the trip entry.
		appSettings.removeKeysLocal(getPoiKey(), getZoomKey(),
				getCurrentSubjectKey(), getSelectionKey(), getPositionKey());
		if ((tripPlan != null) && tripPlan.hasDates()) {
			ActivityNavigator.startActivityClass(TripActivitySwitchActivity.class,
					true, this);
			return;
		}
		ActivityNavigator.openTripEntry(this);
	}
	
	@Override
	public final Class getActivityClass() {
		return TripMapActivity.class;
	}

	@Override
	protected final void openTripSwitch() {
		ActivityNavigator.startActivityClass(TripActivitySwitchActivity.class,
				true, this);
	}
}
