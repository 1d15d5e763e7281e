/*
 * Map of guide points of interest picked by a date range, built on the shared map base activity.
 * Its loader runs a fresh DateRangeCursor query in the background with the subject, search text,
 * date window and saved filter settings. Toggling an item does one of three things for the chosen
 * day and period: it removes the point's visit, inserts the point at the best position, or, when
 * the point seems closed on that date, keeps it pending and asks the user in a dialog that reports
 * back to this activity.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DateRangeCursor;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Map of guide points of interest near the accommodation
 */
public class GuideBrowserMapNearMyAccomodationActivity extends BaseGuideBrowserMapActivity {

	@Override
	final void openDefaultScreen() {
		ActivityNavigator.openNearAccommodations((Context) this);
	}

	@Override
	protected final void onResult(int addedeViewId, int itemPosition) {
		// Forwards with the arguments reordered: the item position goes first and the added view
		// id becomes the layer to open, along with the current search text.
		showFragment(itemPosition, addedeViewId, searchText);
	}
	
	@Override
	public final void showFragment(int itemPosition, int openLayer, String text) {
		CameraFragment.showPoiInMapMode(111000, itemPosition, subjectId, openLayer, true, text, getSupportFragmentManager());		
	}

	@Override
	public final void onItemToggled(ItemHolder item) {
		// A toggle on a finishing activity is ignored, so no database change or dialog starts.
		if (isFinishing()) {
			return;
		}
		
		item.checkBox.setChecked(true);
		SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
		
		if (item.selected) {

			// Selected items need a chosen day and period; with either below zero nothing more
			// happens and the checkbox stays checked.
			if (dayNumber < 0 || periodType < 0) {
				return;
			}
		
				// An existing visit on this day and period makes the toggle a removal; the item is
				// marked unselected only if removeVisit succeeds, but the row is refreshed either
				// way.
				if (TripVisitDao.hasVisitAt(dao, item.poiId, dayNumber, periodType, trip.pk)) {
					if (TripVisitDao.removeVisit(item.poiId, dayNumber, periodType, true, true, trip.pk, true, true, dao)) {
						item.checkBox.setChecked(true);
						item.selected = false;
					}
					refreshItem(item.poiId);
					return;
				}

				final Poi poi = new Poi(item.poiId, item.label);
				
				// The date to test is the current trip's start in GMT moved by dayNumber minus one
				// days: day 0 or 1 keeps the start date, and day 3 is two days later.
				final Calendar cSelectedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cSelectedDate.setTimeInMillis(Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext())).startDate);
				if (dayNumber >= 2) {
					cSelectedDate.add(Calendar.DATE, dayNumber-1);
				}

				if (poi.isAllowedInPeriod(cSelectedDate.getTime(), dao, TimeSlot.valueOf(periodType))) {
					
					if (TripVisitDao.insertVisitAtBestPosition(item.poiId, dayNumber, periodType, trip.pk, dao)) {
						item.checkBox.setChecked(false);
						item.selected = true;
					}
					refreshItem(item.poiId);
					
				} else {
					// The point and its checkbox are kept as pending so that the dialog's answer,
					// delivered to this activity, can still add the visit.
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					ActivityNavigator.showDialogWithButtons(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.Cancel),
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.Add_to_the_trip),
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
							this);
					
				}
	
			} else {

				// Unselected items skip the day and period guard and are checked against the date
				// alone through isAllowed, not against the time slot.
				final Poi poi = new Poi(item.poiId, item.label);
				final Calendar cSelectedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cSelectedDate.setTimeInMillis(Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext())).startDate);
				if (dayNumber >= 2) {
					cSelectedDate.add(Calendar.DATE, dayNumber-1);
				}
				if (poi.isAllowed(cSelectedDate.getTime(), dao)) {
					
					if (TripVisitDao.insertVisitAtBestPosition(item.poiId, dayNumber, periodType, trip.pk, dao)) {
						item.checkBox.setChecked(false);
						item.selected = true;
					}
					refreshItem(item.poiId);
	
				} else {
	
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					ActivityNavigator.showDialogWithButtons(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.Cancel),
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.Add_to_the_trip),
							GuideBrowserMapNearMyAccomodationActivity.this.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
							this);
	
				}
			}
		
	}

	@Override
	public final Class getActivityClass() {
		return GuideBrowserNearAccomodationListActivity.class;
	}

	@Override
	public final CursorSource createCursorSource() {
		return new DateRangeCursor();
	}

	@Override
	public final void openFallbackScreen() {
		ActivityNavigator.openNearAccommodations((Context) this);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		return new CursorLoader(this) {
			
			@Override
			public final Cursor loadInBackground() {
				
				try {
					
					final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
					// A new cursor source is made on each load; the option string and the category
					// list are read from settings, with an empty string when unset.
					return createCursorSource().queryCursor(0, subjectId,null, -1, searchText, dateFrom,
							dateTo, null, 1, -1,
							appSettings.getString(getOptCompKey(), ""), false, false, null,
							TextUtils2.parseIntList(appSettings.getString(getCategoryKey(), ""),(ArrayList<Integer>)null), SuggestionDao.getInstance(getApplicationContext()));
					

				} catch (Exception e) {
					// Failures are logged and give a null cursor rather than ending the load with
					// an exception.
					ExceptionReporter.logException(e, false);
					return null;
				}				
			}
		};
	}
}
