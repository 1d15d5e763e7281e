/*
 * Collects preferences for generating an itinerary and then runs the planner on a worker thread.
 * These preferences are the trip dates, overall visit intensity, per-category intensity,
 * favourites options, accommodation and starting point. initGeneratedState restores switch and
 * slider values from AppSettings. It then loads the current trip's dates and accommodation name in
 * a background task, and starts loader 0, whose cursor feeds CategoryAdapter. The launch button
 * shows a wait dialog and starts a thread running runGenius, which always posts onGeniusFinished
 * back to the UI thread. A cancel reported through logError or onProgress sets the static
 * DayPlanner.cancelled flag, which makes onGeniusFinished skip the result.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.planner.DayPlanner;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.holder.SessionHolder;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.StartingPointDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.map.PositionFromMapDialog;
import com.velbevik.view.task.CursorLoader;
import com.velbevik.view.trip.dialog.AccommodationDialog;
import com.tahiti.R;

import java.util.HashMap;

public class TripGeniusActivity extends BaseMtripActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks,
		SwitchButton.SwitchCheckedListener, SubjectCategoryDialog.CategorySelectListener, StartingPointDialog.StartingPointListener,
		ValueChangeListener, PositionFromMapDialog.LocationPickerListener {
	
	/**
	 * Binds each category row to its name and a seek bar. Intensity maps to progress as value
	 * times 24, so the default 2.5 shows as progress 60 and 1.0 as progress 24.
	 */
	final class CategoryAdapter extends ResourceCursorAdapter {
		
		/**
		 * Keyed "U_INTENSITY_" plus the category id. Rebinding a recycled row then shows the value
		 * last released on its bar without reading settings again.
		 */
		private final HashMap<String, Float> intensities = new HashMap<>();
		
		
		/**
		 * Stored as the row's view tag in newView and read back in bindView.
		 */
		final class ItemHolder {
			
			public final TextView nameText;
			public final SeekBar intensityBar;
			
			/**
			 * Reassigned on every bind, so the bar listener, which is created once per view, saves
			 * to whichever category the recycled row shows now.
			 */
			protected Integer categoryId;
			
			public ItemHolder(final View root) {
				nameText = root.findViewById(R.id.itemName);
				intensityBar = root.findViewById(R.id.itemSB);
			}
		}
		
		private int idColumn;
		private int nameColumn;
		
		private CategoryAdapter(final Cursor cursor) {
			super(getApplicationContext(), R.layout.trip_genius_items, cursor);
			readCursor(cursor);
		}
		
		// Caches the saved intensity of every category in the cursor
		private void readCursor(final Cursor cursor) {
			// A null cursor, as passed on reset, leaves the cached values and column indices as
			// they were.
			if (cursor == null) {
				return;
			}
			idColumn = cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP");
			// Walks forward from before the first row and leaves it past the last row;
			// the adapter moves it to each row's position before bindView.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				final String key = "U_INTENSITY_" + cursor.getInt(idColumn);
				// Categories that were never adjusted read as 2.5.
				intensities.put(key, AppSettings.getFloat(getApplicationContext(), key, 2.5F));
			}
			nameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
		}
		
		@Override
		public void bindView(final View view, final Context context, final Cursor c) {
			final ItemHolder holder = (ItemHolder) view.getTag();
			
			holder.categoryId = c.getInt(idColumn);
			
			final String nameLabel = c.getString(nameColumn);
			holder.nameText.setText(nameLabel);
			
			Float intensity = intensities.get("U_INTENSITY_" + holder.categoryId);
			// Covers ids not in the cache, so every row still gets a bar position of 60.
			if (intensity == null) {
				intensity = 2.5F;
			}
			holder.intensityBar.setProgress((int) (intensity * 24.0));
		}
		
		@SuppressWarnings("boxing")
		@Override
		public void changeCursor(final Cursor cursor) {
			// The cache and column indices are refreshed before the adapter switches to the new
			// cursor; changeCursor also closes the old cursor.
			readCursor(cursor);
			super.changeCursor(cursor);
		}
		
		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Not attached here, because the list container adds the returned row itself.
			final View view = inflater.inflate(R.layout.trip_genius_items, parent, false);
			
			final ItemHolder holder = new ItemHolder(view);
			
			holder.intensityBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(final SeekBar arg0, final int arg1, final boolean arg2) {/**/}
				
				@Override
				public void onStartTrackingTouch(final SeekBar arg0) {/**/}
				
				@Override
				public void onStopTrackingTouch(final SeekBar arg0) {
					// Runs only on release, so dragging writes nothing. Progress 48 is stored as
					// 2.0 in both settings and the cache, keeping later rebinds consistent with
					// what was saved.
					AppSettings.setIntensity(getApplicationContext(), holder.categoryId.intValue(), (float) (arg0.getProgress() / 24.0));
					intensities.put("U_INTENSITY_" + holder.categoryId, (float) (arg0.getProgress() / 24.0));
				}
				
			});
			view.setTag(holder);
			return view;
		}
		
		@SuppressWarnings("boxing")
		@Override
		public Cursor swapCursor(final Cursor newCursor) {
			readCursor(newCursor);
			// Unlike changeCursor, this returns the old cursor without closing it; the cache is
			// refreshed first in the same way.
			return super.swapCursor(newCursor);
		}
		
	}
	
	SwitchButton onlyFavoriteSwitch;
	TextView accommodationText;
	private TextView startingPointText;
	
	View onlyUseFavHelper;
	private View separator;
	private View favSeparator;
	private View favoriteTypeLayout;
	
	/**
	 * Runs runGenius; a new thread is started with it for each launch.
	 */
	private Runnable calculateTask;
	/**
	 * Written by the worker thread in runGenius and read on the UI thread in onGeniusFinished.
	 */
	private boolean geniusFailed;
	TowDateFragment dateFragment;
	private LinearListView categoryList;
	
	/**
	 * Loaded in the background (true only if the setting is on and favourites exist) and then
	 * changed by the switch. runGenius reads it to force favourites mode 2.
	 */
	boolean onlyFavorites;
	boolean favoriteEnabled;
	/**
	 * Set to true in initGeneratedState before the background task reads it, so the accommodation
	 * name is always looked up.
	 */
	boolean accommodationEnabled;
	
	/**
	 * A null value means start from the accommodation, or that a map pick is still pending.
	 */
	Location startLocation;
	
	@Override
	public final void exitFlow() {
		// Leaving the flow returns a cancelled result to the caller.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Posted by runGenius through runOnUiThread, so the result handling happens on the UI thread.
	 */
	Runnable uiUpdateTask = new Runnable() {
		@Override
		public void run() {
			onGeniusFinished();
		}
	};
	
	@Override
	public final void initGeneratedState(final Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		
		setContentView(R.layout.trip_genius_activity);
		
		getApplicationContext();
		AnalyticsReporter.logActivityView("Genius");
		
		calculateTask = new Runnable() {
			@Override
			public void run() {
				runGenius();
			}
		};
		
		separator = findViewById(R.id.separatorLL);
		favSeparator = findViewById(R.id.separatorLLFav);
		favoriteTypeLayout = findViewById(R.id.favoriteTypeLL);
		findViewById(R.id.launchBtn).setOnClickListener(this);
		
		categoryList = findViewById(R.id.categoriesPrefLV);
		
		accommodationText = findViewById(R.id.selectedAccommodationTV);
		
		dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
		
		MapManager.obtain(getApplicationContext());
		accommodationEnabled = true;
		findViewById(R.id.selectedAccommodationBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showAccommodationDialog();
			}
		});
		
		// onlyFavorites is still false at this point, so these views start visible; the loaded
		// value is applied to the switch later in onResult.
		categoryList.setVisibility(onlyFavorites ? View.GONE : View.VISIBLE);
		favSeparator.setVisibility(onlyFavorites ? View.GONE : View.VISIBLE);
		favoriteTypeLayout.setVisibility(onlyFavorites ? View.GONE : View.VISIBLE);
		
		SwitchButton switchButton = findViewById(R.id.favoriteSB);
		int value = AppSettings.getIntSettingOr(getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
		// The stored value is 1 for on and defaults to 1. The state is restored before the
		// listener is attached, so restoring writes nothing back.
		switchButton.setChecked(value == 1);
		switchButton.setOnCheckedChangeListener(this);
		
		switchButton = findViewById(R.id.overwriteVisitSB);
		value = AppSettings.getIntSettingOr(getApplicationContext(), "U_DO_REGENERATE", 1);
		switchButton.setChecked(value == 1);
		switchButton.setOnCheckedChangeListener(this);
		
		onlyFavoriteSwitch = findViewById(R.id.onlyUsedFavorite);
		onlyFavoriteSwitch.setOnCheckedChangeListener(this);
		
		onlyUseFavHelper = findViewById(R.id.helperOnlyUseFav);
		findViewById(R.id.selectedStartingPointBtn).setVisibility(View.GONE);
		findViewById(R.id.separatorLLStartingPoinTrue).setVisibility(View.GONE);
		
		final TextView intensityValue = findViewById(R.id.visitIntensityValueTV);
		// Fallback minimum, used when the string resource does not parse as a double.
		double d = 0.85;
		try {
			d = Double.valueOf(getString(R.string.mtrip_min_do_intensity));
		} catch (final Exception e) {
			ExceptionReporter.logException(e, false);
		}
		final double minValue = d;
		// Example: a stored intensity of 1.0 with a minimum of 0.85 gives progress (0.15 × 120) =
		// 18.
		final float intensity1 = AppSettings.getFloat(getApplicationContext(), "U_DO_INTENSITY", 1.0F);
		final SeekBar intensityBar = findViewById(R.id.visitIntensitySB);
		
		// The bar shows the intensity above the minimum, 120 steps per unit
		intensityBar.setProgress((int) ((intensity1 - minValue) * 120.0));
		
		final int maxProgress = intensityBar.getMax();
		
		// The label is set from the initial progress so that it is correct before the user touches
		// the bar.
		updateIntensityLabel(intensityValue, intensityBar.getProgress(), maxProgress);
		intensityBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(final SeekBar arg0, final int arg1, final boolean arg2) {
				updateIntensityLabel(intensityValue, arg1, maxProgress);
			}
			
			@Override
			public void onStartTrackingTouch(final SeekBar arg0) {/**/}
			
			@Override
			public void onStopTrackingTouch(final SeekBar arg0) {
				// The inverse of the progress mapping, applied only on release. Progress 18
				// becomes 18/120 + 0.85 = 1.0.
				AppSettings.setFloat(getApplicationContext(), "U_DO_INTENSITY", (float) (arg0.getProgress() / 120.0 + minValue));
			}
		});
		
		AsyncRunner.runInBackground(new BackgroundTask<Object[]>() {

			@Override
			public Object[] compute() throws Exception {
				// Runs off the UI thread; the values are applied in onResult.
				return loadTripState();
			}
			
			@Override
			public void onResult(final Object[] values) {
				super.onResult(values);
				
				// A null result means there is no current trip or loading failed. The null checks
				// cover views that onDestroy cleared while the task was running.
				if (values == null || isFinishing() || onlyFavoriteSwitch == null || onlyUseFavHelper == null
						|| dateFragment == null || accommodationText == null) {
					return;
				}
				
				try {
					onlyFavoriteSwitch.setChecked(onlyFavorites);
					onlyFavoriteSwitch.setEnabled(favoriteEnabled);
					onlyUseFavHelper.setEnabled(favoriteEnabled);
					
					// Elements 0 and 1 are the trip's start and end days, parsed through toString.
					// setLimits keeps date selection inside the trip; a parse failure is caught
					// below.
					dateFragment.setDates(Long.valueOf(values[0].toString()).longValue(), Long.valueOf(values[1].toString()).longValue(), true, getApplicationContext());
					dateFragment.setLimits(Long.valueOf(values[0].toString()).longValue(), Long.valueOf(values[1].toString()).longValue());
					
					if (accommodationEnabled) {
						// The third element exists only when a featured accommodation was found. A
						// blank name counts as none; a real name is shown and the accommodation
						// button row is hidden.
						if (values.length==3 && !TextUtils2.isBlank(values[2].toString())) {
							accommodationText.setText(values[2].toString());
							hideAccommodation();
						} else {
							accommodationText.setText(getString(R.string.Specify_your_accommodation));
						}
					}
				} catch (final Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
			
			
			// Returns {start, end}, {start, end, name}, or null when there is no current trip or
			// an exception occurs. It also sets favoriteEnabled and onlyFavorites, which onResult
			// reads.
			private Object[] loadTripState() {
				try {
					final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
					favoriteEnabled = Poi.hasFavorites(dao);
					// A saved only-favourites preference is ignored when no favourites exist.
					onlyFavorites = AppSettings.getInstance(getApplicationContext()).getBoolean("KY_IS_ONLY_FAV", false) && favoriteEnabled;
					getApplicationContext();
					MapManager.isOffline();
					final Trip currentTrip = Trip.getCurrent(dao);
					if (currentTrip != null) {
						if (accommodationEnabled) {
							final Poi accomodation = Poi.loadFeatured(dao);
							if (accomodation != null) {
								return new Object[]{currentTrip.getStartDay(), currentTrip.getEndDay(), accomodation.name};
							}
						}
						return new Object[]{currentTrip.getStartDay(), currentTrip.getEndDay()};
					}
				} catch (final Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return null;
			}
		});
		// Loader 0 supplies the category cursor; onLoadFinished wraps it in a new CategoryAdapter.
		getSupportLoaderManager().initLoader(0, null, this);
		
	}

	/**
	 * Splits the bar into thirds using integer division. With a maximum of 100: progress up to 33
	 * is low, 34 to 66 is middle, and 67 or more is high.
	 */
	private static void updateIntensityLabel(final TextView intensityValue, final int newProgress, final int maxProgress) {
		if(newProgress<=maxProgress/3) {
			intensityValue.setText(R.string.low);
		} else if(newProgress >= maxProgress/3 && newProgress <= maxProgress/3*2) {
			intensityValue.setText(R.string.middle);
		} else {
			intensityValue.setText(R.string.high);
		}
	}

	/**
	 * Used once the trip already has a named accommodation, so the selection button and its
	 * separator are not shown.
	 */
	final void hideAccommodation() {
		findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
		findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
	}
	
	/**
	 * Runs on the UI thread after runGenius; the wait dialog is hidden first, then a cancelled or
	 * failed run ends here without setting a result.
	 */
	private void onGeniusFinished() {
		if (isFinishing()) {
			return;
		}
		MessageDialog.dismissLoading(getSupportFragmentManager());
		// The wait dialog is dismissed before this check, so a cancelled or failed run still
		// clears it.
		if (DayPlanner.cancelled || geniusFailed) {
			return;
		}
		AnalyticsHelper.logEvent2(getApplicationContext(), "create_item",
				new BundleBuilder().put("item_category", "itinerary").put("action", "genius").bundle);
		// When the flow was reached from the accommodation origin, that origin is cleared and the
		// trip or map opens instead of a result being returned.
		if (SessionHolder.getInstance().dataSource == ScreenOrigin.ACCOMODATION_GENIUS) {
			SessionHolder.getInstance().dataSource = null;
			ActivityNavigator.openTripOrMap(true, this);
			return;
		}
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	// Runs on a worker thread, then reports back on the UI thread
	private void runGenius() {
		// Reset at the start of each run so that an earlier failure does not suppress this run's
		// result.
		geniusFailed = false;
		try {
			final Context applicationContext = getApplicationContext();
			final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
			final long arrival = dateFragment.getArrivalMillis();
			final long departure = dateFragment.getDepartureMillis();
			// Mode 2 when only favourites are used; otherwise the stored switch value, 1 or 0,
			// with 1 as the default.
			final int favoritesMode = onlyFavorites ? 2 : AppSettings.getIntSettingOr(getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
			final Location location = startLocation;
			if (location != null) {
				new org.mapsforge.geo.GeoPoint(location);
			}
			new DayPlanner(applicationContext, dao, arrival, departure, favoritesMode);
			// Reloads the current trip so the caller sees the state left by the planner.
			Trip.reloadCurrent(SuggestionDao.getInstance(getApplicationContext()), false);
		} catch (final Exception e) {
			ExceptionReporter.logException(e, false);
			geniusFailed = true;
		}
		// Reached whether or not planning threw, so the UI thread always dismisses the wait
		// dialog.
		runOnUiThread(uiUpdateTask);
	}
	
	private void showAccommodationDialog() {
		// The value 1040 comes back through onValueChanged, where each command is handled.
		AccommodationDialog.show(getSupportFragmentManager(), 1040);
	}
	
	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return new CursorLoader(TripGeniusActivity.this) {
			@Override
			public final Object loadInBackground() {
				// Runs on the loader's background thread; the cursor comes from
				// CommonUtils.prepareCursor.
				return CommonUtils.prepareCursor(CategoryQueries.getGeniusCategoriesForSelectedSubject(SuggestionDao.getInstance(getApplicationContext())));
			}
		};
	}
	
	@Override
	public final void onLoadFinished(final Loader loader, final Object result) {
		final Cursor data = (Cursor) result;
		if (isFinishing()) {
			return;
		}
		if (categoryList != null) {
			
			// A null cursor clears the list; otherwise each load builds a fresh adapter.
			if (data == null) {
				categoryList.setAdapter(null);
			} else {
				final CategoryAdapter categoryAdapter = new CategoryAdapter(data);
				categoryList.setAdapter(categoryAdapter);
			}
		}
		
	}
	
	@Override
	public final void onLoaderReset(final Loader loader) {
		if (categoryList != null) {
			categoryList.setAdapter(null);
		}
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.launchBtn:
			getApplicationContext();
			getApplicationContext();
			AnalyticsReporter.logUserAction("Genius start");
			// The wait dialog is identified by this string id. logError and onProgress compare
			// against the same id to detect a cancel.
			ActivityNavigator.showInfoDialog(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary, 
					getString(R.string.Cancel),
					getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary), getSupportFragmentManager());
			
			// Planning runs off the UI thread so the wait dialog stays responsive.
			new Thread(calculateTask).start();
			break;
		case R.id.selectedStartingPointBtn:
			StartingPointDialog.showStartingPoint(getSupportFragmentManager());
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void logError(final int message, final String extra, final Object code) {
		super.logError(message, extra, code);
		// A callback for the wait dialog's id sets the static cancel flag, so onGeniusFinished
		// returns without a result.
		if (message == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
			DayPlanner.cancelled = true;
		}
	}
	
	@Override
	public final void onProgress(final int mesasge) {
		super.onProgress(mesasge);
		// Handled the same way as in logError.
		if (mesasge == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
			DayPlanner.cancelled = true;
		}
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView == null) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.favoriteSB:
			// Stored as 1 or 0; runGenius reads it as the favourites mode when only-favourites is
			// off.
			AppSettings.setInt(getApplicationContext(), "U_DO_INCLUDE_FAVORITES", isChecked ? 1 : 0);
			break;
		case R.id.overwriteVisitSB:
			AppSettings.setInt(getApplicationContext(), "U_DO_REGENERATE", isChecked ? 1 : 0);
			break;
		case R.id.onlyUsedFavorite:
			// Only-favourites hides the category controls and separators. It persists
			// KY_IS_ONLY_FAV and updates the field that runGenius reads.
			separator.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			favSeparator.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			favoriteTypeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			AppSettings.getInstance(getApplicationContext()).putBoolean("KY_IS_ONLY_FAV", isChecked);
			onlyFavorites = isChecked;
			
			categoryList.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
			break;
		}
	}
	
	@Override
	public final void onCategorySelected(final int level, final int id, final boolean addToTree) {
		ActivityNavigator.showNearbyPoiFragment(-1, level, id, R.string.Private_Place, false, getSupportFragmentManager());
	}
	
	@Override
	public final void onValueChanged(final int value, final int command) {
		// Only value 1040, from the accommodation dialog, is handled.
		switch (value) {
		case 1040:
			
			switch (command) {
			case 12111112:
				SubjectCategoryDialog.showDialog(900000, getSupportFragmentManager());
				break;
			case 12111113:
				DocumentHelper.showScreen(900001, this, false, ScreenOrigin.ACCOMODATION_GENIUS);
				return;
			default:
				// Any other command checks in the background whether an accommodation exists. If
				// none exists, the nearby POI list opens at level 102; otherwise screen 900000
				// opens with the accommodation origin.
				AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
					
					@Override
					public void onResult(final Boolean result) {
						super.onResult(result);
						if (isFinishing()) {
							return;
						}
						
						// result is the Boolean returned by compute.
						if (!result.booleanValue()) {
							ActivityNavigator.showNearbyPoiFragment(-1, 102, 900000, R.string.Private_Place, false,
									getSupportFragmentManager());
						} else {
							DocumentHelper.showScreen(900000, TripGeniusActivity.this, true,
									ScreenOrigin.ACCOMODATION_GENIUS);
						}
					}
					
					@Override
					public Boolean compute() throws Exception {
						return Poi.hasAccommodation(SuggestionDao.getInstance(getApplicationContext()));
					}
				});
				break;
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onYourAccommodationClicked() {
		if (isFinishing()) {
			return;
		}
		// Clearing the location makes the planner start point default to the accommodation.
		startLocation = null;
		if (startingPointText != null) {
			startingPointText.setText(R.string.Start_from_accommodation);
		}
	}
	
	@Override
	public final void onLocationSelected(final Location location) {
		if (isFinishing()) {
			return;
		}
		startLocation = location;
		if (startingPointText != null) {
			startingPointText.setText(R.string.Start_from_current_location);
		}
	}
	
	@Override
	public final void onLocateOnMapClicked() {
		if (isFinishing()) {
			return;
		}
		// Cleared so no stale point remains while the map picker is open; onPositionPicked then
		// sets the new point.
		startLocation = null;
		if (startingPointText != null) {
			startingPointText.setText("");
		}
		PositionFromMapDialog.showPositionDialog(getSupportFragmentManager());
	}
	
	@Override
	public final void onPositionPicked(final double latitude, final double longitude) {
		// Builds a Location from the picked coordinates, tagged with the GPS provider name.
		startLocation = new Location(LocationManager.GPS_PROVIDER);
		startLocation.setLatitude(latitude);
		startLocation.setLongitude(longitude);
		if (startingPointText != null) {
			startingPointText.setText(R.string.Start_from_custom_location);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Destroys loader 0, then clears view references so that the guard in the background
		// onResult sees null and returns.
		getSupportLoaderManager().destroyLoader(0);
		
		dateFragment = null;
		calculateTask = null;
		categoryList = null;
		separator = null;
		uiUpdateTask = null;
		favSeparator = null;
		favoriteTypeLayout = null;
		
		accommodationText = null;
		onlyFavoriteSwitch = null;
		onlyUseFavHelper = null;
		startingPointText = null;
		
		startLocation = null;
	}
}
