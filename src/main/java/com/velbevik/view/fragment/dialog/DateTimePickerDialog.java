/*
 * Lets the user pick a date and a time with the platform pickers, and keeps the choices in the
 * protected fields as the pickers report changes. The initial date comes from KY_d, and the hour
 * and minute come from their own arguments, each defaulting to now. The set button's
 * DateTimeSetClickListener reads these fields and selectedMillis to report the choice, then closes
 * the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.tools.MapManager;
import com.tahiti.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePickerDialog extends LocationAwareDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	
	public static interface DateTimeListener {
		void onDateTimeSelected(int hour, int minute, long dateTimeInMillis);
	}

	/**
	 * The pickers' listener callbacks keep these fields current. The month is zero-based, as both
	 * pickers use it.
	 */
	protected int year, month, day, hour, minute;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.date_time_layout, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		DatePicker datePicker = view.findViewById(R.id.date_picker);
		long timeInMillis = getArguments().getLong("KY_d", -1l);
		// When KY_d is absent, the current instant is used.
		if (timeInMillis==-1) {
			timeInMillis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
		}
		Calendar cal = Calendar.getInstance();
		// An explicit value of 0 or 1 is treated as no date: the calendar stays at now and moves
		// one day ahead, so the picker opens on tomorrow.
		if(timeInMillis > 1) {
			cal.setTimeInMillis(timeInMillis);
		}else{
			MapManager.isOffline();
			cal.add(Calendar.DATE, 1);
		}
		year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, month, day, this);

		TimePicker timePicker = view.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		cal = Calendar.getInstance();
		// An absent hour or minute defaults to the current local time.
		int hourOfDay = getArguments().getInt("KEY_HOUR_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
		int minute = getArguments().getInt("KEY_MINUTE", cal.get(Calendar.MINUTE));
		this.hour = hourOfDay;
		this.minute = minute;
		// setHour and setMinute exist only from API 23; older devices use the deprecated setters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker.setHour(hourOfDay);
			timePicker.setMinute(minute);
		} else {
			//noinspection deprecation
			timePicker.setCurrentHour(hourOfDay);
			//noinspection deprecation
			timePicker.setCurrentMinute(minute);
		}
		timePicker.setOnTimeChangedListener(this);
		
		view.findViewById(R.id.date_time_set).setOnClickListener(new DateTimeSetClickListener(this));	

	}

	/**
	 * Only the date is set, so the result keeps the present time of day. The hour and minute are
	 * reported separately by the set listener.
	 */
	final long selectedMillis() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTimeInMillis();
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		this.hour = hourOfDay;
		this.minute = minute;
	}	

}
