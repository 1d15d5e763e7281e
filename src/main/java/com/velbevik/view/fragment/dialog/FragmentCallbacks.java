package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * Opens the schedule (date) picker and holds the callbacks through which a picked date comes back
 * to the parent fragment or the activity.
 */
public class FragmentCallbacks {

	/**
	 * Shows DateRangePickerDialog at dateMillis. isFirstDay goes back unchanged with the picked date
	 * as "KY_IS_FIRST_DAY"; the dialog reads no other argument from here.
	 */
	public static void showSchedule(FragmentManager fm, boolean isFirstDay, long dateMillis, boolean hasRange,
			long dateSelected, long selectedDay, boolean fromEdit) {
		DialogHelper.presentFragment(fm, DateRangePickerDialog.class.toString());
		DateRangePickerDialog dialog = new DateRangePickerDialog();
		Bundle args = new Bundle();
		args.putLong("KY_d", dateMillis);
		args.putBoolean("KY_IS_FIRST_DAY", isFirstDay);
		dialog.setArguments(args);
		dialog.show(fm, DateRangePickerDialog.class.toString());
	}

	public interface ProgressCallback {
		void onDateSelected(long dateMillis, boolean isFirstDay);
	}

	public interface DateCallback {
		void setDate(long time, boolean dateOnly);
	}
}
