/*
 * Shows a calendar for picking one day and passes the picked day to the parent fragment or
 * activity through onDateSet, then closes the dialog. Once the activity exists, a background task
 * loads the current trip's start and end days, or falls back to a default range. It then installs
 * a DayCellDecorator that colours the days inside that range. The decorator also highlights each
 * current-month day for which Poi.isOpenOn returns true for subjectId, and caches each answer per
 * date in eventCache. onDestroy detaches the adapter and clears and nulls both calendarView and
 * the cache, and the later callbacks check for that before using them.
 */
package com.velbevik.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.DateUtil;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.tahiti.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DateRangePickerDialog extends LocationAwareDialog implements DatePickerDialog.OnDateSetListener {

	private CalendarPickerView calendarView;

	private long timeMillis;
	/**
	 * Read from the arguments in onCreate; the decorator passes it to Poi.isOpenOn.
	 */
	int subjectId;
	/**
	 * Maps a day's epoch millis to whether it has an event, so each visible day is looked up at
	 * most once per dialog.
	 */
	HashMap<Long, Boolean> eventCache = new HashMap<>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getLong returns 0 when "KY_d" is absent. This value becomes an adapter argument
		// and, when inside the calendar's range, the initially selected date.
		timeMillis = getArguments().getLong("KY_d");
		subjectId = getArguments().getInt("subjectIdMtrip");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.date_range_picker_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		calendarView =  view.findViewById(R.id.calendar_view);
		// A tapped day is reported through onDateSet.
		calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// The DatePicker argument is null. The month is Calendar's zero-based value, which
				// onDateSet stores and selectedMillis writes back unchanged.
				onDateSet(null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}

			@Override
			public void onDateUnselected(Date date) {
			}
		});
		// The range runs from midnight today to midnight of the day two years ahead minus one
		// month, because both month and year adjustments are applied to max and then both bounds
		// have their time cleared.
		Calendar max = Calendar.getInstance();
		max.add(Calendar.YEAR, 2);
		Calendar min = Calendar.getInstance();
		max.add(Calendar.MONTH, -1);
		DateUtil.clearTimeOfDay(min);
		DateUtil.clearTimeOfDay(max);
		Date selected = new Date(timeMillis);
		// The range is half-open, so a date equal to max is not selected. A missing argument gives
		// 0, the epoch, which falls before min, so the calendar opens with nothing selected.
		if (!selected.before(min.getTime()) && selected.before(max.getTime())) {
			calendarView.init(min.getTime(), max.getTime()).withSelectedDate(selected);
		} else {
			calendarView.init(min.getTime(), max.getTime());
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dates are computed off the main thread because computeDates may query the database.
        // The trip's days are marked in onResult.
        AsyncRunner.runInBackground(new BackgroundTask<Date[]>() {

            @Override
            public final Date[] compute() {
                return computeDates();
            }

                @Override
                public final void onResult(Date[] d) {
                    super.onResult(d);

                    // onDestroy nulls calendarView, so results that arrive after teardown are
                    // dropped instead of touching it.
                    if (isActivityGone()) {
                        return;
                    }
                    // Decorators showing the trip dates
                    calendarView.setDecorators(decoratorsFor(d[0].getTime(), d[1].getTime()));
                }

                // If the trip lookup throws, the error is logged and the default range is used
                // instead. With the time cleared to midnight today, start is set to tomorrow and
                // end to three days from today.
                private Date[] computeDates() {
                    try {
                        Trip T = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
                        if(T!=null && T.hasDates()) {
                            return new Date[] {new Date(T.getStartDay()), new Date(T.getEndDay())};
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                    Calendar cal = Calendar.getInstance();
                    DateUtil.clearTimeOfDay(cal);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    Date startDate = cal.getTime();
                    cal.add(Calendar.DAY_OF_MONTH, 2);
                    Date endDate = cal.getTime();
                    return new Date[] {startDate, endDate};
                }
            });
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		if(calendarView!=null) {
			// Detaching the adapter releases the calendar's cells before the reference is dropped.
			calendarView.setAdapter(null);
		}
	    calendarView =  null;
	    // Nulling the cache makes any late decorate call skip the event lookup, because decorate
	    // checks for null first.
	    if (eventCache != null) {
	        eventCache.clear();
	    }
        eventCache = null;

    }

	/**
	 * Returns a fixed-size list that holds a single decorator covering startDate to endDate.
	 */
	public final List<com.squareup.timessquare.CalendarCellDecorator> decoratorsFor(long startDate, long endDate) {
		return Arrays.asList(
                new com.squareup.timessquare.CalendarCellDecorator[] {
                        new DayCellDecorator(new Date(startDate), new Date(endDate)),
                }
        );
}

	/**
	 * Stores the day and reports it to the parent fragment first, or else to the activity,
	 * together with the KY_IS_FIRST_DAY flag (false when absent). The dialog closes even when
	 * neither of them listens.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
		if (getParentFragment() instanceof FragmentCallbacks.ProgressCallback) {
			((FragmentCallbacks.ProgressCallback)getParentFragment()).onDateSelected(selectedMillis(), getArguments().getBoolean("KY_IS_FIRST_DAY"));
		} else if (getActivity() instanceof FragmentCallbacks.ProgressCallback) {
			((FragmentCallbacks.ProgressCallback)getActivity()).onDateSelected(selectedMillis(), getArguments().getBoolean("KY_IS_FIRST_DAY"));
		}
		dismiss();

	}

	/**
	 * Starts from the current instant, so the result keeps the present time of day rather than
	 * midnight.
	 */
	private long selectedMillis() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTimeInMillis();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Replaces the default window background with the shadow colour.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.shadow)));
		return dialog;

	}

	/**
	 * Written by onDateSet and read back by selectedMillis.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * Cell styling precedence: disabled first, then selected, then cellView.isToday(), then inside or
	 * outside the trip range.
	 */
	public final class DayCellDecorator implements com.squareup.timessquare.CalendarCellDecorator {
		private final Date startDate;
		private final Date endDate;
		private final int darkGreyColor;
		private final int mainColor;

		public DayCellDecorator(Date startDate, Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
			// Both colours are resolved once here, so decorate does no colour lookups per cell.
			darkGreyColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
			mainColor = ContextCompat.getColor(getContext(), R.color.mainColor);

		}

		@Override
		public final void decorate(CalendarCellView cellView, Date date) {
			// Stops decorating once the activity is gone, because getContext would be needed for
			// the event lookup.
			if (isActivityGone()) {
				return;
			}
			if (!cellView.isEnabled()) {
				// A colour value of 0 is fully transparent, so disabled days show neither a
				// background nor a number.
				cellView.setBackgroundColor(0);
				cellView.getDayOfMonthTextView().setTextColor(0);
			} else if (cellView.isSelected()) {
				cellView.setBackgroundResource(R.drawable.drp_bg_circle_today);
				cellView.getDayOfMonthTextView().setTextColor(Color.WHITE);
			} else if (cellView.isToday()){
				cellView.setBackgroundColor(0);
				cellView.getDayOfMonthTextView().setTextColor(mainColor);
			} else {
				if (DateUtil.isBetween(startDate, endDate, date)) {	// day of trip
					cellView.setBackgroundResource(R.drawable.drp_bg_circle_trip_date);
					cellView.getDayOfMonthTextView().setTextColor(Color.WHITE);
				} else { // non trip date
					cellView.setBackgroundColor(0);
					cellView.getDayOfMonthTextView().setTextColor(darkGreyColor);	// gris par défaut
				}

			}

			// Only cells of the displayed month are looked up. The first visit to a date calls
			// Poi.isOpenOn and stores the result, and later visits read the cache. A stored null
			// counts as no event.
			boolean hasEvent = false;
			if(cellView.isCurrentMonth()) {
				if (date!=null && eventCache!=null) {
					long key = date.getTime();
					if(!eventCache.containsKey(key)) {
						eventCache.put(
								key,
								Poi.isOpenOn(date, subjectId, SuggestionDao.getInstance(getContext()))
						);
					}
					Boolean value = eventCache.get(key);
					hasEvent = value!=null && value;
				}
			}
			cellView.setHighlighted(hasEvent);

		}
	}



}
