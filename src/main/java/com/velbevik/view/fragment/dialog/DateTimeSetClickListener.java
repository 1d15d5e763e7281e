/*
 * Handles the set button of a DateTimePickerDialog. It reports the stored hour, the minute and
 * selectedMillis to the parent fragment if that implements DateTimeListener, or else to the
 * activity.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class DateTimeSetClickListener implements View.OnClickListener {

	private final DateTimePickerDialog dialog;

	public DateTimeSetClickListener(DateTimePickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		if(dialog.getParentFragment() instanceof DateTimePickerDialog.DateTimeListener) {
			DateTimePickerDialog.DateTimeListener listener = (DateTimePickerDialog.DateTimeListener)dialog.getParentFragment();
			dialog.getArguments().getBoolean("KY_IS_FIRST_DAY");
			listener.onDateTimeSelected(dialog.hour, dialog.minute, dialog.selectedMillis());
		} else if(dialog.getActivity() instanceof DateTimePickerDialog.DateTimeListener) {
			DateTimePickerDialog.DateTimeListener listener = (DateTimePickerDialog.DateTimeListener)dialog.getActivity();
			dialog.getArguments().getBoolean("KY_IS_FIRST_DAY");
			listener.onDateTimeSelected(dialog.hour, dialog.minute, dialog.selectedMillis());
		}
		// Closes the dialog even when neither the parent fragment nor the activity listens.
		dialog.dismiss();
	}
	
}
