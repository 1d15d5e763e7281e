/*
 * Shows an arrival and a departure date, each split into day number, month-year and weekday text,
 * and installs click listeners on both date blocks while the fragment is selectable. onCreateView
 * inflates the layout given by getLayoutResId, and onViewCreated binds the views and then tells a
 * ViewReadyListener parent that setDates may be called. onDateSelected stores a picked date
 * through setDates and then passes it on to a ProgressCallback parent fragment or activity.
 * Subclasses change the layout, enable time picking, fill minMillis and maxMillis, or override
 * setDates to adjust the dates before this class draws them.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.tahiti.R;

import java.util.Calendar;
import java.util.Date;

public class TowDateFragment extends MtripBaseFragment implements FragmentCallbacks.ProgressCallback
{
	/**
	 * All four values are epoch milliseconds, with -1 meaning unset; minMillis and maxMillis are
	 * passed unchanged to the date picker as its range.
	 */
	protected long arrivalMillis = -1, departureMillis = -1, minMillis = -1, maxMillis = -1;

    private TextView arrivalDayView, departureDayView, arrivalMonthView, departureMonthView, arrivalWeekdayView, departureWeekdayView;
	private View arrivalLayout, departureLayout;
	/**
	 * Starts true, so the first onViewCreated installs the click listeners; after that only
	 * setDates changes it, through updateSelectable.
	 */
	private boolean selectable = true;
	
	public TowDateFragment(){
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		return inflater.inflate(getLayoutResId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		arrivalDayView = (TextView) view.findViewById(R.id.dayNumberArrivalTV);
		departureDayView = (TextView) view.findViewById(R.id.dayNumberDepartureTV);	
		
		departureMonthView = (TextView) view.findViewById(R.id.mounthDepartureTV);	
		arrivalMonthView = (TextView) view.findViewById(R.id.mounthArrivalTV);	
		
		departureWeekdayView = (TextView) view.findViewById(R.id.dayNameDepartureTV);
		arrivalWeekdayView = (TextView) view.findViewById(R.id.dayNameArrivalTV);	
		
		arrivalLayout = view.findViewById(R.id.dateTripArrivalLL);
		departureLayout = view.findViewById(R.id.dateTripDepartureLL);
		
		// Reapplies the stored state to the freshly inflated layouts, because the views are
		// recreated while this flag survives.
		updateSelectable(selectable);


		// The parent is told only after every view is bound, so it can call setDates from onReady
		// without hitting null views.
		if (getParentFragment() instanceof ViewReadyListener)
			((ViewReadyListener) getParentFragment()).onReady();
	}

	/**
	 * Switches both blocks' backgrounds and click listeners together and then records the new
	 * state; setDates calls this only when the state changes.
	 */
	private void updateSelectable(boolean newSelectable)
	{
		if(newSelectable)
		{
			arrivalLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			departureLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			
			arrivalLayout.setOnClickListener(new ArrivalDateClickListener(this));
			departureLayout.setOnClickListener(new TowDateClickListener(this));
		}
		else
		{
			arrivalLayout.setOnClickListener(null);
			departureLayout.setOnClickListener(null);
			
			arrivalLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
			departureLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
		}
		
		this.selectable = newSelectable;
	}

	public final long getArrivalMillis() {
		return arrivalMillis;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Views are released here. setDates dereferences them without checks, so it must not run
		// after onDestroy, while setArrowsEnabled tolerates the nulls.
		departureDayView = null;
		arrivalDayView = null;
		departureMonthView = null;
		arrivalMonthView = null;
		departureWeekdayView = null;
		arrivalWeekdayView = null;
		arrivalLayout = null;
		departureLayout = null;
	}

	public final long getDepartureMillis() {
		return departureMillis;
	}

	/**
	 * Only the side named by isArrival takes the new value and the other keeps its stored value;
	 * passing true restores selectability. The parent fragment is preferred over the activity, and
	 * only one of the two is notified.
	 */
	@Override
	public final void onDateSelected(long millis, boolean isArrival){
		if(isArrival){
			setDates(millis, departureMillis, true, getContext());
		}
		else{
			setDates(arrivalMillis, millis, true, getContext());
		}

		if(getParentFragment() instanceof FragmentCallbacks.ProgressCallback)
			((FragmentCallbacks.ProgressCallback)getParentFragment()).onDateSelected(millis, isArrival);
		else if(getActivity() instanceof FragmentCallbacks.ProgressCallback)
			((FragmentCallbacks.ProgressCallback)getActivity()).onDateSelected(millis, isArrival);
	}

	/**
	 * Draws both dates, so the views must already be bound by onViewCreated. If either value is
	 * below 1, both are replaced by defaults and the passed values are ignored; isProgress decides
	 * whether the blocks stay selectable.
	 */
	public void setDates(long arrivalMillis, long departureMillis, boolean isProgress, Context context)
	{
		final Calendar calendar = Calendar.getInstance();

		// Defaults start from today after DateUtil.clearTimeOfDay. Arrival is one day later and
		// departure three days later, because the second add builds on the first: today the 10th
		// gives arrival on the 11th and departure on the 13th.
		if (arrivalMillis < 1 || departureMillis < 1) {
			DateUtil.clearTimeOfDay(calendar);

			calendar.add(Calendar.DATE, 1);

			this.arrivalMillis = calendar.getTimeInMillis();

			calendar.add(Calendar.DATE, 2);

			this.departureMillis = calendar.getTimeInMillis();
		} else {
			this.arrivalMillis = arrivalMillis;
			this.departureMillis = departureMillis;
		}

		// One Calendar is reused to read back the arrival and then the departure. The day uses the
		// literal pattern "dd", while month-year and weekday use patterns taken from string
		// resources.
		calendar.setTimeInMillis(this.arrivalMillis);

		final Date arrivalDate = calendar.getTime();
		arrivalDayView.setText(LocalDateFormats.formatWithPattern("dd", arrivalDate.getTime(), context));
		arrivalMonthView.setText(LocalDateFormats.formatWithPattern(getString(R.string.MMM_y), arrivalDate.getTime(), context));
		arrivalWeekdayView.setText(LocalDateFormats.formatWithPattern(getString(R.string.EEEE), arrivalDate.getTime(), context));

		calendar.setTimeInMillis(this.departureMillis);
		final Date departureDate = calendar.getTime();

		departureDayView.setText(LocalDateFormats.formatWithPattern("dd", departureDate.getTime(), context));
		departureMonthView.setText(LocalDateFormats.formatWithPattern(getString(R.string.MMM_y), departureDate.getTime(), context));
		departureWeekdayView.setText(LocalDateFormats.formatWithPattern(getString(R.string.EEEE), departureDate.getTime(), context));

		departureDayView.invalidate();
		departureMonthView.invalidate();
		departureWeekdayView.invalidate();

		arrivalDayView.invalidate();
		arrivalMonthView.invalidate();
		arrivalWeekdayView.invalidate();

		if (selectable != isProgress)
			updateSelectable(isProgress);
	}

	/**
	 * The null checks let callers toggle the blocks before onViewCreated or after onDestroy
	 * without failing.
	 */
	public void setArrowsEnabled(boolean enabled){
		if(arrivalLayout != null && departureLayout != null)
		{
			arrivalLayout.setEnabled(enabled);
			departureLayout.setEnabled(enabled);
		}
	}

    /**
     * Only stores the range; it takes effect the next time a date picker is opened.
     */
    final public void setLimits(long min, long max){
        minMillis = min;
        maxMillis = max;
    }

	// Opens the date picker for the arrival date.
	static void openArrivalDatePicker(TowDateFragment fragment)
	{
		// Seeds the picker with the stored arrival value, the min and max range (-1 when unset)
		// and isTimeEnabled, using this fragment's child fragment manager.
		ActivityNavigator.showScheduleFragmentWithRange(true, fragment.arrivalMillis, false, fragment.minMillis, fragment.maxMillis, fragment.isTimeEnabled(),
				fragment.getChildFragmentManager());
	}

	// Opens the date picker for the departure date.
	static void openDepartureDatePicker(TowDateFragment fragment)
	{
		// Same call as the arrival picker, but with false as the first argument and the stored
		// departure value.
		ActivityNavigator.showScheduleFragmentWithRange(false, fragment.departureMillis, false, fragment.minMillis, fragment.maxMillis, fragment.isTimeEnabled(),
				fragment.getChildFragmentManager());
	}

	/**
	 * Implemented by a parent fragment that needs to know when the views are bound and setDates
	 * may be called.
	 */
	public interface ViewReadyListener{
		void onReady();
	}

	/**
	 * Subclasses return true here; the value is only forwarded to ActivityNavigator when a picker
	 * is opened.
	 */
	protected boolean isTimeEnabled(){
		return false;
	}

	/**
	 * Read by onCreateView each time the view is created. A subclass layout must contain every
	 * view id that onViewCreated looks up.
	 */
	protected int getLayoutResId()
	{
		return R.layout.tow_date_fragment;
	}
}
