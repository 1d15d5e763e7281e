/*
 * Map of guide points of interest along the way, built on the shared map base activity. Its loader
 * queries a LocationDistanceSource made from the current location each time it runs, passing the
 * subject, search text, date window and saved filter settings. Toggling an item removes or inserts
 * its visit for the chosen day and period, or keeps it pending behind a confirmation dialog when
 * the point seems closed. Inserting an unselected item also opens the trip screen.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.LocationDistanceSource;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.task.CursorLoader;
import com.velbevik.view.trip.TripActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Map of guide points of interest on the way
 */
public class GuideBrowserMapOnMyWayActivity extends BaseGuideBrowserMapActivity {

	@Override
	final void openDefaultScreen() {
		// Opens the on-my-way list on its subject. openFallbackScreen leads to the same screen.
		ActivityNavigator.openOnMyWayList(subjectId, (Context) this);
	}

	@Override
	protected final void onResult(int addedeViewId, int itemPosition) {
		// Forwards with the item position first and the added view id as the layer to open,
		// keeping the current search text.
		showFragment(itemPosition, addedeViewId, searchText);
	}
	
	@Override
	public final void showFragment(int itemPosition, int openLayer, String text) {
		CameraFragment.showPoiInMapMode(71000, itemPosition, subjectId, openLayer, true, text, getSupportFragmentManager());		
	}

	@Override
	public final void onItemToggled(ItemHolder item) {
		if (isFinishing()) {
			return;
		}
		
		// The checkbox is checked before any branch, so an early return below leaves it checked.
		item.checkBox.setChecked(true);
		final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
		if (item.selected) {

			// Removal and time-slot checks need a chosen day and period; a negative value for
			// either ends the toggle.
			if (dayNumber < 0 || periodType < 0) {
				return;
			}
		
				// Removal path: the item becomes unselected only when removeVisit succeeds, and
				// the row is refreshed whether or not it did.
				if (TripVisitDao.hasVisitAt(dao, item.poiId, dayNumber, periodType, trip.pk)) {
					if (TripVisitDao.removeVisit(item.poiId, dayNumber, periodType, true, true, trip.pk, true, true, dao)) {
						item.checkBox.setChecked(true);
						item.selected = false;
					}
					refreshItem(item.poiId);
					return;
				}

				final Poi poi = new Poi(item.poiId, item.label);
				
				// The date to test is the trip start in GMT plus dayNumber minus one days, so day
				// 2 is the day after the start and day 0 or 1 is the start itself.
				final Calendar cSelectedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cSelectedDate.setTimeInMillis(Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext())).startDate);
				if (dayNumber >= 2) {
					cSelectedDate.add(Calendar.DATE, dayNumber-1);
				}

				// Selected items are tested against the time slot given by periodType, not only
				// against the date.
				if (poi.isAllowedInPeriod(cSelectedDate.getTime(), dao, TimeSlot.valueOf(periodType))) {
					
					if (TripVisitDao.insertVisitAtBestPosition(item.poiId, dayNumber, periodType, trip.pk, dao)) {
						item.checkBox.setChecked(false);
						item.selected = true;
					}
					refreshItem(item.poiId);
					
				} else {
					// Kept as pending so that the dialog's answer, sent back to this activity,
					// refers to the right point and checkbox.
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					ActivityNavigator.showDialogWithButtons(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.Cancel),
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.Add_to_the_trip),
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
							this);
					
				}
	
			} else {

				final Poi poi = new Poi(item.poiId, item.label);
				final Calendar cSelectedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cSelectedDate.setTimeInMillis(Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext())).startDate);
				if (dayNumber >= 2) {
					cSelectedDate.add(Calendar.DATE, dayNumber-1);
				}
				// Unselected items skip the day and period guard and are checked only against the
				// date.
				if (poi.isAllowed(cSelectedDate.getTime(), dao)) {
					
					if (TripVisitDao.insertVisitAtBestPosition(item.poiId, dayNumber, periodType, trip.pk, dao)) {
						item.checkBox.setChecked(false);
						item.selected = true;
						// A successful insert from this branch opens TripActivity instead of
						// refreshing the row; a failed insert leaves the row unrefreshed.
						ActivityNavigator.startActivityClass(TripActivity.class, true, GuideBrowserMapOnMyWayActivity.this);
					}
	
				} else {
	
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					ActivityNavigator.showDialogWithButtons(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.Cancel),
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.Add_to_the_trip),
							GuideBrowserMapOnMyWayActivity.this.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
							this);
	
				}
			}
		
	}

	@Override
	public final Class getActivityClass() {
		return GuideBrowserOnMyWayListActivity.class;
	}

	@Override
	public final CursorSource createCursorSource() {
		// The source is built from currentLocation as it stands when createCursorSource is called,
		// which the loader does on every background load.
		return new LocationDistanceSource(currentLocation);
	}

	@Override
	public final void openFallbackScreen() {
		ActivityNavigator.openOnMyWayList(subjectId, (Context) this);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		return new CursorLoader(this) {
			
			@Override
			public final Cursor loadInBackground() {
				
				try {
					
					final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
					return createCursorSource().queryCursor(0, subjectId,null, -1, searchText, dateFrom,
							dateTo, null, 1, -1,
							appSettings.getString(getOptCompKey(), ""), false, false, null,
							TextUtils2.parseIntList(appSettings.getString(getCategoryKey(), ""),(ArrayList<Integer>)null), SuggestionDao.getInstance(getApplicationContext()));
					

				} catch (Exception e) {
					// Failures are logged and yield a null cursor instead of an exception from the
					// load.
					ExceptionReporter.logException(e, false);
					return null;
				}				
			}
		};
	}
}
