/*
 * Lets the user pick a start and an end date from a list of consecutive days, each on its own
 * wheel with previous and next buttons. onCreateDialog builds the day list from the current trip,
 * or three days from tomorrow when the trip has no start date, and creates both wheels over the
 * same formatted labels. Every wheel move enables the Save button only while the start position is
 * not after the end position. saveSelectedDates sends the chosen positions, one-based, with the
 * place id from the arguments to a parent fragment or activity implementing ActionListener, then
 * dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.util.DateUtil;
import com.velbevik.view.component.navigation.TextListNavigator;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateSelectionDialog extends MessageDialog {

	/**
	 * Both wheels and okButton are set while the dialog is built and shown, and nulled in
	 * onDestroy.
	 */
	DatePickerWheel startPicker;

	View okButton;

	DatePickerWheel endPicker;

	public static void showDialog(FragmentManager fm, int poiId) {
		DialogHelper.presentFragment(fm, DateSelectionDialog.class.toString());

		DateSelectionDialog f = new DateSelectionDialog();
		Bundle args = new Bundle();
		args.putInt("facebook-session", 45);
		args.putInt("ID_POI_KEY", poiId);
		f.setArguments(args);
		f.show(fm, DateSelectionDialog.class.toString());
	}

	public interface ActionListener {

		void onDatesSelected(int poiId, int startDateIndex, int endDateIndex);

	}

	/**
	 * Reads the outer dialog's okButton and both wheels, so a move on either wheel re-checks the
	 * pair.
	 */
	final class DatePickerWheel extends TextListNavigator<String> {

		public DatePickerWheel(ArrayList<String> items, View buttonPrevious, View buttonNext, int startPosition, TextView dateTV) {
			super(items, buttonPrevious, buttonNext, startPosition, dateTV);
		}

		@Override
		public final void onPreviousSelected() {
			super.onPreviousSelected();
			// okButton stays null until onDialogShown, so moves before the dialog is shown skip
			// the check; this also keeps it from reading endPicker before that is assigned.
			if (okButton == null) return;
			// For example, start at index 2 and end at index 1 disables Save; equal positions keep
			// it enabled.
			okButton.setEnabled(startPicker.getPosition() <= endPicker.getPosition());
		}

		@Override
		public final void onNextSelected() {
			super.onNextSelected();
			if (okButton == null) return;
			okButton.setEnabled(startPicker.getPosition() <= endPicker.getPosition());
		}

		@Override
		public final void setPosition(int position) {
			super.setPosition(position);
			if (okButton == null) return;
			okButton.setEnabled(startPicker.getPosition() <= endPicker.getPosition());
		}

		@Override
		public final int resolveActiveColor(Context context) {
			return ContextCompat.getColor(context, R.color.darkGreyColor);
		}

		@Override
		public final int resolveInactiveColor(Context context) {
			return ContextCompat.getColor(context, R.color.lightGreyColor);
		}

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
			.setTitle(R.string.Dates)
		.setPositiveButton(R.string.Save, new ItineraryNameSetupClickListener(this))
		.setNegativeButton(R.string.Cancel, new DismissClickListener(this));
		
		LayoutInflater inflater = (LayoutInflater) ad.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_add_to_acco_date_selection, null);
		
		TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
		View buttonPrevious = view.findViewById(R.id.previousDateBtn);
		View buttonNext = view.findViewById(R.id.nextDateBtn);
		
		// end date
		View buttonToPrevious = view.findViewById(R.id.toPreviousDateBtn);
		View buttonToNext = view.findViewById(R.id.toNextDateBtn);
		TextView toDateTV = (TextView) view.findViewById(R.id.toDateTV);

		ArrayList<Date> dates = new ArrayList<Date>();
		Calendar calStart = Calendar.getInstance();
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);
		int startPosition = 0;
		double dateCount;
		Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
		long tripStartDate = trip.getStartDay();
		if (tripStartDate < 1) {
			// no trip start date: offer three days starting tomorrow
			Calendar today = DateUtil.startOfDay(Calendar.getInstance());
			today.add(Calendar.DAY_OF_MONTH, 1);
			calStart.setTimeInMillis(today.getTimeInMillis());
			dateCount = 3;
		} else {
			calStart.setTimeInMillis(tripStartDate);
			// With a start date, the list runs for the trip's total days from that date, one entry
			// per day.
			dateCount = trip.getTotalDays();
		}

		// Each pass records the current day and then moves one day ahead, so entry i is i days
		// after the first.
		for (int i  = 0; i < dateCount; i++) {
			dates.add(calStart.getTime());
			calStart.add(Calendar.DAY_OF_MONTH, 1);
			// The start wheel opens on index dayNumber - 1, so a dayNumber of 3 selects the
			// third date. When dayNumber is outside the loop, the wheel stays on 0.
			if (i == trip.dayNumber - 1) {
				startPosition = i;
			}
		}

		ArrayList<String> items = new ArrayList<String>();
		DateFormat dateFormat = LocalDateFormats.dateFormat(getContext());
		for (Date date: dates) {
			items.add(dateFormat.format(date));
		}

		startPicker = new DatePickerWheel(items, buttonPrevious, buttonNext, startPosition, dateTV);
		// The end wheel opens on the last date, so the initial range covers every listed day.
		endPicker = new DatePickerWheel(items, buttonToPrevious, buttonToNext, items.size() - 1, toDateTV);

		AlertDialog.Builder builder = ad.setView(view);

		AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));
		return alertDialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startPicker = null;
		endPicker = null;
		okButton = null;
	}

	void saveSelectedDates() {
		try {
			// Returning here still dismisses, because the finally block runs on every exit,
			// including after an exception is logged.
			if (isActivityGone()) {
				return;
			}
			// positions are reported one-based
			int startDateIndex = startPicker.getPosition() + 1;
			// For example, wheel positions 0 and 2 are sent as 1 and 3.
			int endDateIndex = endPicker.getPosition() + 1;
			// The parent fragment takes precedence over the activity; if neither implements
			// ActionListener the dates are dropped and the dialog still closes.
			if (getParentFragment() instanceof ActionListener) {
				((ActionListener) getParentFragment()).onDatesSelected(getArguments().getInt("ID_POI_KEY"), startDateIndex, endDateIndex);
			} else if (getActivity() instanceof ActionListener) {
				((ActionListener) getActivity()).onDatesSelected(getArguments().getInt("ID_POI_KEY"), startDateIndex, endDateIndex);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
			return;
		} finally {
			dismiss();
		}
	}

	void onDialogShown(AlertDialog alertDialog) {
		styleButtons(alertDialog);
		// -1 is Android's positive button id, here Save; from now on the wheels enable or disable
		// it.
		okButton = alertDialog.getButton(-1);
	}

}
