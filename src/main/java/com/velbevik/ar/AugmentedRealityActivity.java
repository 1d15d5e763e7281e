/*
 * An augmented-reality screen that shows nearby points of interest for one chosen subject, and
 * shows details of the marker the user selects. Location updates and distance-bar changes both go
 * through scheduleRefresh. It debounces refreshTask on the main Handler, and that task queries
 * POIs within the bar's radius, wraps each in an ArPoiView with a marker bitmap cached per
 * subject, and hands the list to ArPoiManager. Subject buttons are built in a BackgroundTask and
 * attached in its result callback. The subjectId field is shared by the loader, the refresh task
 * and the click listeners.
 */
package com.velbevik.ar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.ActivityNavigator;
import com.velbevik.ar.views.ArPoiView;
import com.velbevik.ar.views.ArPointItem;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AugmentedRealityActivity extends AugmentedActivity
{
	/**
	 * Holds the selected POI's details; it is INVISIBLE rather than GONE while nothing is
	 * selected, so the layout keeps its space.
	 */
	private LinearLayout infoToolbar;

	/**
	 * Subject whose POIs are queried; -1 means none is stored yet, and then loadSubjectViews
	 * adopts the first non-free_text subject it reads.
	 */
	int subjectId;
	ViewGroup subjectLayout;

	/**
	 * Keyed by subject id, so every POI of a subject reuses the marker built from the first POI of
	 * that subject seen since the cache was filled.
	 */
	SparseArray<Bitmap> iconCache = new SparseArray<Bitmap>();
	private View notCalibrateView;

	/**
	 * Returns a BitmapDrawable's own bitmap directly; any other drawable is rendered once into a
	 * new ARGB_8888 bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}

		int mWidth = drawable.getIntrinsicWidth();
		// Intrinsic sizes are -1 for drawables without one, and createBitmap rejects non-positive
		// sizes, so both dimensions are clamped to at least 1.
		mWidth = mWidth > 0 ? mWidth : 1;
		int mHeight = drawable.getIntrinsicHeight();
		mHeight = mHeight > 0 ? mHeight : 1;

		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into its default empty bounds and
		// the bitmap stays blank.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	@Override
	public final void onLocationChanged(final int index, final int latitude, final android.location.Location newLocation)
	{
		super.onLocationChanged(index, latitude, newLocation);
		// Every location fix triggers a refresh, but through the debounce so rapid fixes cost a
		// single query.
		scheduleRefresh();
	}

	/**
	 * Subject button currently highlighted; set by the loader before the buttons are attached, and
	 * by subject clicks.
	 */
	TextView selectedSubjectView = null;

	private void scheduleRefresh()
	{
		// throttle change
		if (handler != null && refreshTask != null && !isFinishing())
		{
			// Removing the pending run before re-posting means a burst of calls collapses into one
			// run, 400 ms after the last call.
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 400);
		}
	}

	private Handler handler = new Handler();

	/**
	 * task to update poi data after some time (throttle)
	 */
	private Runnable refreshTask = new Runnable()
	{
		@Override
		public final void run()
		{
			try
			{
				// The task can still be pending when the activity finishes, so it exits before
				// touching the database.
				if (isFinishing())
				{
					return;
				}
				final List<ArPointItem> list = new ArrayList<ArPointItem>();

				// Called before the location check, so it runs even on passes that end without
				// setPoints.
				ArPoiManager.prepareUpdate();

				if (currentLocation == null)
				{
					return;
				}

				Cursor cursor = null;
				try
				{
					final SuggestionDao suggest = SuggestionDao.getInstance(getApplicationContext());
					// The radius is the distance bar's current progress, read at run time, so the
					// latest slider position is used.
					cursor = Poi.queryPoisInView(subjectId, new org.mapsforge.geo.GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()), distanceBar.getProgress(), suggest);

					Context context = getApplicationContext();
					Bitmap image;
					// A null cursor leaves the list empty, and finishing mid-loop stops reading
					// further rows.
					while (cursor != null && cursor.moveToNext() && !isFinishing())
					{
						// Per-row try: a row that fails to convert drops only that POI, not the
						// whole refresh.
						try
						{
							final Poi poi = Poi.fromCursor(cursor);
							// This local shadows the field: it is the POI's own subject, used only
							// as the icon cache key.
							final int subjectId = poi.subjectId;
							image = iconCache.get(subjectId);
							if (image == null)
							{
								image = drawableToBitmap(MarkerBalloonFactory.createMarkerDrawable(poi.mainColor, poi.symbol, null, context));
								iconCache.put(subjectId, image);
							}

							final ArPoiView poiItem = new ArPoiView(poi.name, poi.getLatitude(), poi.getLongitude(), image, Typefaces.loadStyledFont(R.style.Caption2, context), poi.id);
							poiItem.poi = poi;
							// Each item is updated against the same currentLocation the query was
							// centred on.
							poiItem.updateLocation(currentLocation);
							list.add(poiItem);
						}
						catch (Exception e)
						{
							ExceptionReporter.logException(e, false);
						}
					}
					// An empty list is still passed on, replacing earlier points; nothing is
					// passed once the activity is finishing.
					if (!isFinishing())
					{

						ArPoiManager.setPoints(list);

					}
				}
				catch (Exception e)
				{
					ExceptionReporter.logException(e, false);
				}
				finally
				{
					// Runs on both the success and exception paths, so the query cursor is
					// released either way.
					CommonUtils.closeCursor(cursor);
				}
			}
			catch (Exception e)
			{
				ExceptionReporter.logException(e, false);
			}
		}
	};

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy)
	{
		if (sensor == null)
		{
			return;
		}

		// The warning shows when the superclass flag calibrationRequired is set, or when the
		// accelerometer or magnetometer reports UNRELIABLE or LOW; any other report hides it while
		// that flag is clear.
		if (calibrationRequired || ((sensor.getType() == Sensor.TYPE_ACCELEROMETER || sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) && (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)))
		{
			if (notCalibrateView != null)
			{
				notCalibrateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (notCalibrateView != null)
			{
				notCalibrateView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// scheduleRefresh checks handler and refreshTask for null, so location updates arriving
		// after destroy post nothing new.
		notCalibrateView = null;
		handler = null;
		refreshTask = null;
		distanceText = null;
		infoToolbar = null;
		descriptionScroll = null;
		lastPoiName = null;
		selectedSubjectView = null;
		subjectLayout = null;
		distanceFormat = null;
		previousBar = null;

		if (iconCache != null)
		{
			iconCache.clear();
			iconCache = null;
		}

	}

	@Override
	protected final void onMarkerSelected(final ArPointItem item)
	{
		if (item != null && item.poi != null)
		{
			// The distance is refreshed on every selection, even when the panel below is not
			// rebuilt.
			item.poi.updateDistance(getApplicationContext(), item.distance, useMetric);

			final Poi poi = item.poi;
			if (poi != null)
			{
				// Panel contents are rebuilt only when the name differs, ignoring case, from the
				// last one shown; reselecting the same name reuses the filled views.
				if (lastPoiName == null || !lastPoiName.equalsIgnoreCase(poi.name))
				{
					TextView textView = (TextView) findViewById(R.id.poiNameTV);
					textView.setText(poi.name);

					textView = (TextView) findViewById(R.id.categoryNameTV);
					textView.setText(poi.categoryName);

					final RatingTextView ratingBar = (RatingTextView) findViewById(R.id.arRatingBar);
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setRating(poi.rating);
					ratingBar.setPrice(poi.priceRange);
					// view description
					View viewDescrption = findViewById(R.id.arIconDescriptionIV);
					// The description panel collapses for each newly shown POI; the user reopens
					// it through toggleDescription.
					descriptionScroll.setVisibility(View.GONE);
					if (!TextUtils2.isBlank(poi.description))
					{
						viewDescrption.setVisibility(View.VISIBLE);
						textView = (TextView) findViewById(R.id.descriptionTV);
						final String html = poi.description;
						textView.setText(CommonUtils.htmlToText(html));
						// One listener instance is shared by the text, the icon and the container,
						// so tapping any of them acts the same.
						View.OnClickListener desProcessor = new DescriptionClickListener(this);
						textView.setOnClickListener(desProcessor);
						viewDescrption.setOnClickListener(desProcessor);
						findViewById(R.id.arDescripLL).setOnClickListener(desProcessor);
					}
					else
					{
						viewDescrption.setVisibility(View.GONE);
					}

					final StringBuilder info = new StringBuilder();

					// check open or close
					TextView openCloseTV = (TextView) findViewById(R.id.openAndDistanceTV);
					final Date currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
					// The open or closed line depends on poi.isAllowed for the current instant;
					// the time-zone choice does not change the Date value itself.
					if (poi.isAllowed(currentTime, SuggestionDao.getInstance(getApplicationContext())))
					{
						info.append(getString(R.string.Open)).append("\n");
					}
					else
					{
						info.append(getString(R.string.Close)).append("\n");
					}

					// distance in string accent
					if (poi.country != null)
					{
						info.append(getString(R.string.STRING_away, poi.country));
					}
					openCloseTV.setText(info.toString());
					// Recorded only after the views are filled, so the name check above compares
					// against what is actually on screen.
					lastPoiName = poi.name;

				}

				// Shown on every selection, including when the contents were left from the
				// previous one.
				infoToolbar.setVisibility(View.VISIBLE);
				if (showUpgrade && previousBar != null)
				{
					previousBar.setVisibility(View.GONE);
				}
			}

			// The highlight in ArPoiManager is keyed by POI id, not by name.
			ArPoiManager.selectPoint(item.poi.id);
		}
	}

	private String lastPoiName;

	@Override
	protected final void clearSelection()
	{
		hideInfo();
	}

	/**
	 * Fixed at exactly two fraction digits, so 1.5 formats as "1.50".
	 */
	private DecimalFormat distanceFormat;
	/**
	 * Read once in setupContent; later settings changes are not picked up until the content is set
	 * up again.
	 */
	private boolean useMetric;
	private TextView distanceText;
	private View previousBar;
	/**
	 * Gates the upgrade bar in previousBar; setupContent sets it to false.
	 */
	private boolean showUpgrade;

	/** Sets up the views and loads the subjects. */
	@Override
	public final void setupContent(Bundle savedInstanceState)
	{
		try
		{
			super.setupContent(savedInstanceState);

			final Context context = getApplicationContext();
			AnalyticsReporter.logActivityView("AR");
			notCalibrateView = findViewById(R.id.notCalibrateLL);
			notCalibrateView.setVisibility(View.GONE);
			distanceFormat = new DecimalFormat();
			distanceFormat.setMaximumFractionDigits(2);
			distanceFormat.setMinimumFractionDigits(2);
			// load use metric
			useMetric = AppSettings.isMetricDistance(context);

			showUpgrade = false;
			// layout
			previousBar = findViewById(R.id.previousBarLL_ref);
			if (previousBar != null)
			{
				if (showUpgrade)
				{
					previousBar.setVisibility(View.VISIBLE);
					View upgradedBtn = findViewById(R.id.upgradeBtn);
					AppSettings2.load(context);
					int value = AppSettings.getPoiCount(AppSettings2.valueOrEmpty(AppSettings2.appName, context), context);
					((TextView) findViewById(R.id.moreItemTV)).setText(getString(R.string.Get__STRING_places_in_the_full_guide_with_additional_features, "" + (value <= 0 ? 1000 : value)));
					upgradedBtn.setOnClickListener(new UpgradeClickListener(this));
				}
				else
				{
					previousBar.setVisibility(View.GONE);
				}

			}
			subjectLayout = (ViewGroup) findViewById(R.id.arSubjectLL);
			distanceText = (TextView) findViewById(R.id.distancePoiViewTV);
			updateDistanceText(distanceBar.getProgress(), useMetric);

			descriptionScroll = (ScrollView) findViewById(R.id.descriptionScrollView);
			descriptionScroll.setVisibility(View.GONE);
			ViewGroup.LayoutParams mParams = descriptionScroll.getLayoutParams();
			// The description scroll takes half the display height minus 20 pixels, e.g. 1920
			// gives 940.
			mParams.height = getWindowManager().getDefaultDisplay().getHeight() / 2 - 20;
			infoToolbar = (LinearLayout) findViewById(R.id.arInfoToobarLL);
			infoToolbar.setVisibility(View.INVISIBLE);
			// Shared by every subject button: wrap-content size, 2 px side and 1 px vertical
			// margins, centred.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 1, 2, 1);
			params.gravity = Gravity.CENTER;
			// Restores the subject chosen in an earlier session; -1 when none has been stored.
			subjectId = AppSettings.getAppSetting(context).getInt("com.velbevik.pref.key.ar.subject", -1);

			// compute builds the subject buttons and onResult attaches them; inflating with attach
			// false only borrows subjectLayout's layout params.
			AsyncRunner.runInBackground(new BackgroundTask()
			{
				@Override
				public final Object compute() throws Exception
				{
					return loadSubjectViews();
				}

				@Override
				public final void onResult(final Object resultObject)
				{
					final ArrayList<View> allViews = (ArrayList<View>) resultObject;
					super.onResult(allViews);

					// Buttons built after the activity starts finishing are dropped rather than
					// attached.
					if (isFinishing())
					{
						return;
					}
					if (allViews != null && !allViews.isEmpty() && subjectLayout != null)
					{
						try
						{
							for (final View view : allViews)
							{
								subjectLayout.addView(view, params);
							}
							subjectLayout.invalidate();
							// Highlighting runs after all buttons are attached because
							// selectSubjectView greys the other children of subjectLayout.
							selectSubjectView(selectedSubjectView);
						}
						catch (Exception e)
						{
							ExceptionReporter.logException(e, false);
						}
					}
				}

				private ArrayList<View> loadSubjectViews()
				{
					final ArrayList<View> allViews = new ArrayList<View>();
					try
					{
						final SuggestionDao suggest = SuggestionDao.getInstance(getApplicationContext());
						try (Cursor cursor = Subject.queryDisplaySubjects(1, suggest))
						{
							// A null or empty cursor makes the method return null, which onResult
							// skips.
							if (cursor != null && cursor.getCount() > 0)
							{

								final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

								while (cursor.moveToNext())
								{
									try
									{
										final int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
										final String type = cursor.getString(cursor.getColumnIndex("ZTYPE"));
										// free_text subjects get no button and are never adopted
										// as the default subject.
										if ("free_text".equalsIgnoreCase(type))
										{
											continue;
										}
										if (AugmentedRealityActivity.this.subjectId == -1)
										{
											AugmentedRealityActivity.this.subjectId = subjectId;
										}
										final String mainColor = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
										final String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
										final TextView mGuiView = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectLayout, false);
										if (TextUtils2.isBlank(symbol))
										{
											// A blank symbol falls back to the shared
											// Symbols.symbol glyph.
											mGuiView.setText(Symbols.symbol);
										}
										else
										{
											mGuiView.setText(symbol);
										}
										mGuiView.setOnClickListener(new SubjectClickListener(subjectId));

										if (subjectId == AugmentedRealityActivity.this.subjectId)
										{
											selectedSubjectView = mGuiView;
										}

										Context context = getApplicationContext();
										mGuiView.setBackgroundColor(ContextCompat.getColor(context, R.color.ultraLightGreyColor));
										// read color code
										int color;
										if (TextUtils2.isBlank(mainColor))
										{
											color = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
										}
										else
										{
											// 0 is the fallback passed to parseColorOr for this
											// subject's colour.
											color = CommonUtils.parseColorOr(mainColor, 0);
										}
										mGuiView.setTextColor(Color.WHITE);
										// The subject colour is kept in a tag and applied only
										// when the button is selected; until then it shows
										// ultra-light grey.
										mGuiView.setTag(R.string.hack_tag_sticky, color);
										allViews.add(mGuiView);
									}
									catch (Exception e)
									{
										ExceptionReporter.logException(e, false);
									}
								}
								return allViews;
							}
						}
					}
					catch (Exception e)
					{
						ExceptionReporter.logException(e, false);
					}
					return null;
				}
			});

			findViewById(R.id.closeToolBarInfoIM).setOnClickListener(new CloseInfoClickListener(this));
			findViewById(R.id.cancelARBtn).setOnClickListener(new CancelClickListener(this));

			// refresh
			if (distanceBar != null)
			{
				// The current radius is stored on the helper under the same key that
				// updateDistance writes.
				getHelper().putInt("com.velbevik.pref.key.ar.distance", distanceBar.getProgress());
			}
			hideInfo();
			updateDistanceText(distanceBar.getProgress(), useMetric);
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	protected final void updateDistance()
	{
		super.updateDistance();
		if (distanceBar == null)
		{
			return;
		}
		// The new radius is persisted and any open info is hidden, since the selected marker may
		// fall outside the new radius.
		AppSettings.getAppSetting(getApplicationContext()).putInt("com.velbevik.pref.key.ar.distance", distanceBar.getProgress());
		hideInfo();
		updateDistanceText(distanceBar.getProgress(), useMetric);
		scheduleRefresh();
	}

	private void updateDistanceText(double progress, boolean useMetric)
	{
		if (distanceText == null)
		{
			return;
		}
		distanceText.setText(getString(R.string.Max_distance_tow_points__STRING, GeoUtils.formatDistance(progress, useMetric, getApplicationContext())));
	}

	/**
	 * hide infor
	 */
	final void hideInfo()
	{
		// -1 is passed as the id meaning no point is selected.
		ArPoiManager.selectPoint(-1);
		infoToolbar.setVisibility(View.INVISIBLE);

		// Collapsing the description here means a later selection never opens with a stale panel.
		descriptionScroll.setVisibility(View.GONE);

		updatePreviousBarVisibility();
	}

	ScrollView descriptionScroll;

	private void updatePreviousBarVisibility()
	{
		// Acts only while showUpgrade is true, restoring the bar that onMarkerSelected hides.
		if (previousBar != null && showUpgrade)
		{
			if (showUpgrade)
			{
				previousBar.setVisibility(View.VISIBLE);
			}
			else
			{
				previousBar.setVisibility(View.GONE);
			}
		}
	}

	private void selectSubjectView(final TextView selectedView)
	{
		if (selectedView == null)
		{
			return;
		}
		selectedSubjectView = selectedView;
		// The cast unboxes the colour tag set in loadSubjectViews; a TextView child without that
		// tag would fail here.
		selectedView.setBackgroundColor((Integer) selectedView.getTag(R.string.hack_tag_sticky));
		int count = subjectLayout.getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View item = subjectLayout.getChildAt(i);
			if (item instanceof TextView && item != selectedView)
			{
				// Unselected buttons go light grey, which differs from the ultra-light grey they
				// start with.
				item.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGreyColor));
			}
		}

	}

	/**
	 * Shows the description panel when hidden, hides it otherwise.
	 */
	final void toggleDescription()
	{
		// Toggles between VISIBLE and GONE, so a hidden panel frees its layout space.
		if (descriptionScroll.getVisibility() == View.VISIBLE)
		{
			descriptionScroll.setVisibility(View.GONE);
			return;
		}
		descriptionScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the upgrade for the current application.
	 */
	final void onUpgradeClicked()
	{
		final Context context = getApplicationContext();
		AppSettings2.load(context);
		// Settings are loaded first so that appName resolves before the upgrade starts.
		startUpgrade(AppSettings2.valueOrEmpty(AppSettings2.appName, context), true);
	}

	/**
	 * Each button gets its own listener carrying the subject id it was built for.
	 */
	final class SubjectClickListener implements View.OnClickListener
	{
		private final int subjectId;

		public SubjectClickListener(int subjectId)
		{
			this.subjectId = subjectId;
		}

		@Override
		public final void onClick(View view)
		{
			if (view instanceof TextView)
			{
				// Info is hidden before the id check, so even a tap on a non-positive id clears
				// the current selection.
				hideInfo();
				if (subjectId <= 0)
				{
					return;
				}
				AugmentedRealityActivity.this.subjectId = subjectId;
				// Persisting the id makes the next setupContent start on this subject instead of
				// the first one loaded.
				AppSettings.getAppSetting(getApplicationContext()).putInt("com.velbevik.pref.key.ar.subject", subjectId);
				selectSubjectView((TextView) view);
				scheduleRefresh();
			}
		}
	}

	/**
	 * @see com.velbevik.ar.AugmentedActivity#openGuide()
	 */
	@Override
	public final void openGuide()
	{
		// Leaves this screen for GuideActivity through the app's shared navigator.
		ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
	}

	/**
	 * @see com.velbevik.ar.AugmentedActivity#getScreenName()
	 */
	@Override
	public final String getScreenName()
	{
		return "AugmentedReality";
	}

}
