/*
 * Edits the current trip's name and dates and can reset all trip data. initGeneratedState reads
 * the trip's dates directly into the date fragment and starts loader 0. Loader 0 reads the trip
 * name in the background, and onLoadFinished puts it into the text field. The save button calls
 * saveTrip, which validates the dates before writing the name, dates and visit cleanup. The reset
 * button opens ResetTripDialog, whose confirmation returns through logError with code 1047 and
 * runs resetTripData on a background thread.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.TripDao;
import com.velbevik.util.DateUtil;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.trip.dialog.ResetTripDialog;
import com.tahiti.R;

import java.util.Calendar;
import java.util.Date;

public class TripSettingActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks {

	TowDateFragment dateFragment;
	EditText tripNameEdit;

	@Override
	public final void onLoadFinished(final Loader loader, final Object data1) {
		final String data = (String) data1;
		if (isFinishing()) {
			return;
		}
		if (tripNameEdit != null) {
			tripNameEdit.setText(data);
		}
	}

	@Override
	public final Loader<String> onCreateLoader(final int id, final Bundle args) {
		return new AsyncTaskLoader(this) {
			@Override
			public Object loadInBackground() {
				// Runs on the loader's background thread.
				return readTripName();
			}
			
			private String readTripName() {
				try {
					final Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext()));
					return TextUtils2.emptyIfNull(trip.name);
				} catch (final Exception e) {
					// Returns an empty name on any exception, including when there is no current
					// trip.
					return "";
				}
			}
			
			@Override
			public void onStartLoading() {
				super.onStartLoading();
				// forceLoad is needed here, because an AsyncTaskLoader does not start loading by
				// itself.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		
	}

	@Override
	public final void exitFlow() {
		// Leaving settings opens the trip or map screen rather than finishing with a result.
		ActivityNavigator.openTripOrMap(true, this);
	}

	@Override
	public final void logError(final int code, final String message, final Object data) {
		super.logError(code, message, data);
		switch (code) {
		// 1047 is the reset confirmation. The reset runs off the UI thread while progress 145 is
		// shown; the progress is then hidden, and trip entry opened only when the reset returns true.
		case 1047:
			
			AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {

				@Override
				public void onPrepare() {
					super.onPrepare();
					postEmptyMessage(145);
				}
				
				@Override
				public void onResult(final Boolean result) {
					super.onResult(result);
					if (isFinishing()) {
						return;
					}
					postMessageWithArg(145);
					if (result.booleanValue()) {
						ActivityNavigator.openTripEntry(TripSettingActivity.this);
					}
				}
				
				@Override
				public Boolean compute() throws Exception {
					return resetTripData(getApplicationContext());
				}

			});
			return;
		default:
			//Do Nothing
		}
	}

	/**
	 * Clears map view settings, sets map mode to -1, resets POI usage, then clears the trip
	 * tables; any exception returns FALSE and skips the remaining steps, though an opened
	 * trip DAO is still closed.
	 */
	public static Boolean resetTripData(final Context context) {
		try {
			AppSettings.clearMapView(context);
		
			AppSettings.setMapMode2(-1, context);
			final SuggestionDao dao = SuggestionDao.getInstance(context);
			Trip.resetPoiUsage(dao);

			final TripDao tripDao = new TripDao(context);
			// The finally block closes the trip DAO even when clearing the tables throws.
			try {
				tripDao.clearTables();
			} finally {
				tripDao.close();
			}
			
			return Boolean.TRUE;
		} catch (final Exception e) {
			return Boolean.FALSE;
		}	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dateFragment = null;
		tripNameEdit = null;
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	public final void initGeneratedState(final Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);

		setContentView(R.layout.trip_setting_activity);
		
		getApplicationContext();
		AnalyticsReporter.logActivityView("Setting");
		
		tripNameEdit = findViewById(R.id.yourTripNameET);
		tripNameEdit.setHint(R.string.Enter_itinerary_name);
		
		getApplicationContext();
		MapManager.isOffline();
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				saveTrip(false);
			}
		});
		
		dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
		
		findViewById(R.id.resetTripBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showResetDialog();
			}
		});
		
		// Dates are loaded synchronously on the UI thread; only the name goes through the loader.
		final Trip currentTrip = Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext()));
		Context context = getApplicationContext();
		dateFragment.setDates(currentTrip.getStartDay(), currentTrip.getEndDay(), true, context);
		
		MapManager.isOffline();
		getSupportLoaderManager().initLoader(0, null, this);
	}

	// Validates the chosen dates, then stores them (and the name unless skipName) in the current trip
	private void saveTrip(final boolean skipName) {
		final long arrival = dateFragment.getArrivalMillis();
		final long departure = dateFragment.getDepartureMillis();
		final long arrivalCheck = dateFragment.getArrivalMillis();
		final long departureCheck = dateFragment.getDepartureMillis();
		boolean valid;
		// A departure before the arrival shows a toast and stops the save.
		if (new Date(departureCheck).before(new Date(arrivalCheck))) {
			TripHelper.showShortToastRes(R.string.Your_departure_date_must_be_after_your_arrival_date, this);
			valid = false;
		} else {
			valid = true;
		}
		// Dates less than half a day apart count as the same day and are rejected with a message;
		// for example, arrival and departure on one day give 0.
		if (valid && DateUtil.daysBetween(arrival, departure) < 0.5) {
			ActivityNavigator.showOkMessage(getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods),
					(FragmentActivity) this);
			valid = false;
		} else {
			getApplicationContext();
			MapManager.isOffline();
		}
		if (!valid) {
			return;
		}
		final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
		final Trip trip = Trip.getCurrent(dao);
		if (!skipName) {
			final String name = tripNameEdit.getText().toString();
			// The comparison ignores case, so a change in letter case alone is not saved. The trip
			// is reloaded only when the rename succeeds.
			if (!name.equalsIgnoreCase(trip.name)) {
				trip.name = name;
				if (Trip.renameTrip(dao, name, trip.pk, trip.shareId)) {
					Trip.reloadCurrent(dao, false);
				}
			}
		}
		final long startTime = dateFragment.getArrivalMillis();
		final long endTime = dateFragment.getDepartureMillis();
		final Calendar instance = Calendar.getInstance();
		// Each date passes through a Calendar and DateUtil.convertTimeZone before being stored on
		// the trip.
		instance.setTime(DateUtil.millisToDate(startTime));
		trip.setStartDate(DateUtil.convertTimeZone(instance.getTimeInMillis(), false));
		instance.setTime(DateUtil.millisToDate(endTime));
		// Flags the trip as having changed dates and needing an update before it is saved.
		trip.datesModified = true;
		trip.needsUpdate = true;
		trip.setEndDate(DateUtil.convertTimeZone(instance.getTimeInMillis(), false));
		trip.updatedAt = System.currentTimeMillis();
		// Saved before the accommodation and visit cleanup below, which work from the stored trip.
		Trip.saveCurrent(trip, true, SuggestionDao.getInstance(getApplicationContext()));
		final int featuredPoiId = Trip.getCurrentAccommodationPoiId(dao);
		if (featuredPoiId > 0) {
			// A featured POI, when one exists (id > 0), has its used-in-trip flag refreshed.
			Poi.updateUsedInTrip(featuredPoiId, false, dao);
		}
		// The +1 counts both the first and the last day, e.g. 2.0 days between start and end
		// keeps the visits of days 1 to 3.
		TripVisitDao.deleteVisitsAfterDay(DateUtil.daysBetweenAbs(trip.endDate, trip.startDate) + 1.0, trip.pk, dao);
		// Opens trip entry only after a successful save; a failed validation returned earlier.
		ActivityNavigator.openTripEntry(this);
	}

	private void showResetDialog() {
		ResetTripDialog.show(getSupportFragmentManager(), getApplicationContext());
	}
}
