/*
 * Adds a morning toggle to both arrival and departure, saved in AppSettings under keys that
 * include the app name, and bounds the shown dates to the current trip. onViewCreated restores the
 * toggles and starts listening, and onCheckedChanged saves each change. setDates moves the dates
 * to the start of their day, clamps them, and adjusts the departure toggle before the base class
 * draws them.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.util.Date;

public class TowDateWithPeriodFragment extends TowDateFragment implements CompoundButton.OnCheckedChangeListener
{
	private String departureMorningKey, arrivalMorningKey;
    private ToggleButton arrivalToggle, departureToggle;

	public TowDateWithPeriodFragment(){
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        AppSettings2.getInstance(context);
        final String appName = AppSettings2.appName;

		arrivalToggle = (ToggleButton)view.findViewById(R.id.arrivalTB);

		// The keys end with the app name, so each app name keeps its own pair of flags. With no
		// stored value, arrival defaults to checked and departure to unchecked.
		arrivalMorningKey = "is_arrival_in_morning_" + appName;
		departureMorningKey = "is_departure_in_morning_" + appName;

		final AppSettings appSettings = AppSettings.getInstance(context);
		arrivalToggle.setChecked(appSettings.getBoolean(arrivalMorningKey, true));

		departureToggle = (ToggleButton)view.findViewById(R.id.departureTB);
		departureToggle.setChecked(appSettings.getBoolean(departureMorningKey, false));

		// Listeners are attached only after the stored values are applied, so restoring the
		// toggles does not write the values back.
		arrivalToggle.setOnCheckedChangeListener(this);
		departureToggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		arrivalToggle = null;
		departureToggle = null;

		arrivalMorningKey = departureMorningKey = null;
	}

	@Override
	public final void setDates(long arrivalMillis, long departureMillis, boolean isProgress, Context context)
	{
		// Both values are first moved to the start of their day; the trip bounds apply only when
		// the trip start and end are both at least 1.
		final Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));

		final long tripEndMillis = trip.getEndDay();
		final long tripStartMillis = trip.getStartDay();

		long newArrivalMillis = DateUtil.startOfDayDate(new Date(arrivalMillis)).getTime();
		long newDepartureMillis = DateUtil.startOfDayDate(new Date(departureMillis)).getTime();

		// when the trip has dates, dates outside of it are moved to the trip's start or end

		final long arrivalBoundedEnd = DateUtil.startOfDayMillis(tripEndMillis);
		final long departureBoundedStart = DateUtil.startOfDayMillis(tripStartMillis);
		
		// If the arrival lies inside the trip, an out-of-range departure is replaced by the trip
		// end. Otherwise, if the departure lies inside, the arrival becomes the trip start; if
		// neither does, both take the trip bounds. For a trip from the 10th to the 20th, arrival
		// on the 12th and departure on the 25th become the 12th and the trip end.
		if(tripStartMillis >= 1 && tripEndMillis >= 1){
			if(newArrivalMillis > arrivalBoundedEnd || newArrivalMillis < departureBoundedStart || newDepartureMillis < departureBoundedStart || newDepartureMillis > arrivalBoundedEnd){
				if(newArrivalMillis <= arrivalBoundedEnd && newArrivalMillis >= departureBoundedStart)
					newDepartureMillis = tripEndMillis;
				else if(newDepartureMillis >= departureBoundedStart && newDepartureMillis <= arrivalBoundedEnd)
					newArrivalMillis = tripStartMillis;
				else{
					newArrivalMillis = tripStartMillis;
					newDepartureMillis = tripEndMillis;
				}
			}
		}
	
		// When both dates fall on the same day, with the arrival toggle off and the departure
		// toggle on, the departure toggle is unchecked and its stored flag is set to false.
		if(newArrivalMillis == newDepartureMillis && !arrivalToggle.isChecked() && departureToggle.isChecked()){
			departureToggle.setChecked(false);
			AppSettings.getInstance(getContext()).putBoolean(departureMorningKey, false);
		}

		super.setDates(newArrivalMillis, newDepartureMillis, isProgress, context);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Each toggle writes only its own key; other ids are ignored.
		switch(buttonView.getId()){
			case R.id.arrivalTB:
				AppSettings.getInstance(getContext()).putBoolean(arrivalMorningKey, isChecked);
				break;
			case R.id.departureTB:
				AppSettings.getInstance(getContext()).putBoolean(departureMorningKey, isChecked);
				break;
		}
	}

	@Override
	protected final int getLayoutResId(){
		return R.layout.tow_date_with_period_fragment;
	}
}
