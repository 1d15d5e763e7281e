/*
 * Builds a day strip for the current trip on a background thread, then links two text navigators
 * that share the same previous and next buttons. The background step fills dates and selectedIndex
 * and returns two label lists: weekday names (or the "Day" string) and day numbers. On the UI
 * thread, onResult hides the view when fewer than two entries exist. Otherwise it creates the
 * number navigator and the date navigator; moves of the date navigator push the position to the
 * number navigator and notify the listener. The active flag stays false until both exist and then
 * onLoaded is called, so the overrides do nothing before setup ends.
 */
package com.velbevik.view.date;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;
import com.velbevik.view.component.navigation.TextListNavigator;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateSelector {
	/**
	 * Filled on the background thread with one date per trip day; stays empty for template trips.
	 */
	public ArrayList<Date> dates = new ArrayList<>();
	/**
	 * Start position handed to both navigators; derived from the trip's dayNumber while the labels
	 * are built.
	 */
	public int selectedIndex = 0;
	/**
	 * Blocks the date navigator's overrides until onResult has built both navigators.
	 */
	boolean active = false;
	/**
	 * Null until loading succeeds with at least two entries, so getSelectedIndex reports -1 until
	 * then.
	 */
	public TextListNavigator dateList;
	public interface DateSelectorListener {
		void onLoaded();
		void onItemSelected(int index);
		void onItemAdvanced(int index);
		void onItemRetreated(int index);
	}

	public DateSelector(final View vue, final DatabaseAccess trackDb, final DateSelectorListener listener, final boolean highlighted, final boolean useCurrent) {
		final Context context = trackDb.context;
		final TextView dateTV = vue.findViewById(R.id.dateTV);
		final View previousBtn = vue.findViewById(R.id.previousDateBtn);
		final View nextBtn = vue.findViewById(R.id.nextDateBtn);
		final TextView dayNumberTV = vue.findViewById(R.id.dayNumberTV);
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				return buildLabels();
			}

			private ArrayList<String>[] buildLabels() {
				ArrayList<String> dateDayStrings = new ArrayList<>();
				ArrayList<String> labels = new ArrayList<>();
				SimpleDateFormat sdfMonthDay = null;
				SimpleDateFormat sdfMonth = null;
				try {
					// If creating a formatter fails, both stay null, no labels are built for real
					// dates and the selector ends up hidden.
					Locale locale = AppSettings.getLocale(context);
					sdfMonthDay = new SimpleDateFormat("dd", locale);
					sdfMonth = new SimpleDateFormat("EEE", locale);
				} catch (Exception ignored) {
				}

				try {
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					Trip trip;
					// useCurrent chooses Trip.getCurrent, otherwise Trip.fetchCurrent.
					if (useCurrent) {
						trip = Trip.getCurrent(trackDb);
					} else {
						trip = Trip.fetchCurrent(trackDb);
					}
					// Template trips have no calendar dates: labels are "Day" plus a 1-based
					// number, and dates stays empty.
					if (trip.isTemplate) {
						double days = trip.getDurationDays();
						// A fractional duration rounds up: days 2.5 runs day 0, 1 and 2. With
						// dayNumber 2 the selected index becomes 1.
						for (int day = 0; day < days; day++){
							dateDayStrings.add(context.getString(R.string.Day));
							labels.add(" " + (day + 1));
							if (day == trip.dayNumber) {
								selectedIndex = day - 1;
							}
						}
						// When dayNumber equals the duration, the loop never reaches it, so the
						// last index is chosen: days 4 and dayNumber 4 give 3.
						if (days == trip.dayNumber){
							selectedIndex = (int) days - 1;
						}
					} else {
						double days;
						long startDay = trip.getStartDay();
						// A start day below 1 counts as missing.
						if (startDay < 1) {
							// no start day: show three days starting tomorrow
							Calendar defaultDateCal = DateUtil.clearTimeOfDay(Calendar.getInstance());
							defaultDateCal.add(Calendar.DATE, 1);
							cal.setTimeInMillis(defaultDateCal.getTimeInMillis());
							days = 3.0;
						} else {
							// The start day is a millisecond time here, since it seeds the
							// calendar directly.
							cal.setTimeInMillis(startDay);
							days = trip.getTotalDays();
						}
						// Each pass records the date, then moves one calendar day ahead: start D
						// with 3 days gives D, D+1, D+2.
						for (int day = 0; day < days; day++) {
							dates.add(cal.getTime());
							cal.add(Calendar.DATE, 1);
							if (day == trip.dayNumber) {
								selectedIndex = day - 1;
							}
						}
						if (days == trip.dayNumber){
							selectedIndex = (int) (days - 1.0);
						}
						// The first list gets the short weekday name and the second the two-digit
						// day of month, both in the app's locale.
						if (sdfMonthDay != null && sdfMonth != null) {
							for (Date date : dates) {
								dateDayStrings.add(sdfMonth.format(date));
								labels.add(sdfMonthDay.format(date));
							}
						}
					}
				} catch (Exception ex) {
					// A failure is logged, and whatever was collected up to that point is still
					// returned.
					ExceptionReporter.logException(ex, false);
				}
				@SuppressWarnings("unchecked")
				ArrayList<String>[] result = new ArrayList[]{dateDayStrings, labels};
				return result;
			}

			@Override
			public final void onResult(Object result) {
				@SuppressWarnings("unchecked")
				ArrayList<String>[] datesText = (ArrayList<String>[]) result;
				super.onResult(datesText);
				// UI work is skipped when the view, its context or its activity is gone.
				if (vue == null || vue.getContext() == null){
					return;
				}
				if (vue.getContext() instanceof Activity && ((Activity) vue.getContext()).isFinishing())
					return;
				// One day or none hides the whole selector and leaves dateList null.
				if (datesText == null || datesText[0] == null || datesText[0].size() < 2) {
					vue.setVisibility(View.GONE);
					return;
				}
				// Shows the number labels in dayNumberTV; it only follows the date navigator and
				// has no listener of its own.
				final TextListNavigator dayNavigator = new TextListNavigator<String>(datesText[1], previousBtn, nextBtn, selectedIndex, dayNumberTV) {
					@Override
					public final int resolveActiveColor(Context context) {
						if (highlighted) {
							return ContextCompat.getColor(context, R.color.white);
						} else {
							return ContextCompat.getColor(context, R.color.darkGreyColor);
						}
					}

					@Override
					public final int resolveInactiveColor(Context context) {
						if (highlighted) {
							return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
						} else {
							return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
						}
					}
				};

				// the date list drives the day number list once loading is done
				dateList = new TextListNavigator<String>(datesText[0], previousBtn, nextBtn, selectedIndex, dateTV) {
					@Override
					public final void setPosition(int index) {
						// The base class updates its own state first; the number navigator follows
						// only once loading is complete.
						super.setPosition(index);
						if (!active) return;
						dayNavigator.setPosition(index);
					}

					@Override
					public final void onPreviousSelected() {
						super.onPreviousSelected();
						if (!active) return;
						// Reads the position after the base class has moved it, so both views and
						// the listener see the new index.
						dayNavigator.setPosition(getPosition());
						if (listener != null)
							listener.onItemRetreated(getPosition());
					}

					@Override
					public final void onNextSelected() {
						super.onNextSelected();
						if (!active) return;
						dayNavigator.setPosition(getPosition());
						if (listener != null)
							listener.onItemAdvanced(getPosition());
					}

					@Override
					public final void stylePrevArrow(View prevButton, boolean isEnabled) {
						super.stylePrevArrow(prevButton, isEnabled);
					}

					@Override
					public final void setItems(ArrayList<String> items, final int currentIndex) {
						super.setItems(items, currentIndex);
						// Replacing the items is reported through onItemRetreated after the number
						// navigator is synced.
						if (!active) return;
						dayNavigator.setPosition(currentIndex);
						if (listener != null)
							listener.onItemRetreated(getPosition());
					}

					@Override
					public final int resolveActiveColor(Context context) {
						if (highlighted) {
							return ContextCompat.getColor(context, R.color.white);
						} else {
							return ContextCompat.getColor(context, R.color.darkGreyColor);
						}
					}

					@Override
					public final int resolveInactiveColor(Context context) {
						if (highlighted) {
							return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
						} else {
							return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
						}
					}
				};
				// Set only after both navigators exist, so later moves sync and notify.
				active = true;
				if (listener != null) listener.onLoaded();
			}
		});
	}

	/**
	 * Position of the date navigator, or -1 while loading or when the selector was hidden.
	 */
	public final int getSelectedIndex() {
		if (dateList == null){
			return -1;
		}
		return dateList.getPosition();
	}
}
