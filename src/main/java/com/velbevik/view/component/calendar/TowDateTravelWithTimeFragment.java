/*
 * Extends the two-date display with a time for each side, using a layout with two extra time views
 * and enabling time in the date pickers. onCreate prepares the locale time format, and
 * onViewCreated wires the two time views to click listeners. Once the activity exists, a
 * background task fetches a DateSelection from a SelectionProvider parent, a SelectionProvider
 * activity, or the main voyage, draws it, and reports back through onSelectionChanged. A chosen
 * time comes back through onTimeChosen, which rewrites the hour and minute of the stored date and
 * redraws.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TowDateTravelWithTimeFragment extends TowDateFragment implements TimePickerFragment.TimeSetListener
{
	private TextView firstTimeView;
	private TextView secondTimeView;
	/**
	 * Built in onCreate and released in onDestroy; setDates formats with it directly.
	 */
	private DateFormat timeFormat;
	
	public TowDateTravelWithTimeFragment(){
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		firstTimeView = (TextView)view.findViewById(R.id.firstTimeTV);
		firstTimeView.setOnClickListener(new TravelWithTimeClickListener(this));
		
		secondTimeView = (TextView)view.findViewById(R.id.secondTimeTV);
		secondTimeView.setOnClickListener(new TravelWithTimeAltClickListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		firstTimeView = null;
		secondTimeView = null;
        timeFormat = null;
	}

	@Override
	public final void setDates(long arrivalMillis, long departureMillis, boolean isProgress, Context context) {
		// timeFormat must already exist, so this override cannot run before onCreate; the time
		// text is written before super draws the dates.
		firstTimeView.setText(timeFormat.format(arrivalMillis));
		secondTimeView.setText(timeFormat.format(departureMillis));

		super.setDates(arrivalMillis, departureMillis, isProgress, context);
	}

	@Override
	public final void setArrowsEnabled(boolean enabled){
		super.setArrowsEnabled(enabled);
		if(firstTimeView != null && secondTimeView != null)
		{
			firstTimeView.setEnabled(enabled);
			secondTimeView.setEnabled(enabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        timeFormat = LocalDateFormats.timeFormat(getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		AsyncRunner.runInBackground(new BackgroundTask<DateSelection>()
		{
			@Override
			public final DateSelection compute() throws Exception {
				return fetchSelection();
			}

			@Override
			public final void onResult(DateSelection result) {
				super.onResult(result);

				// Nothing is drawn or reported once the activity is gone. Otherwise the limits are
				// reset to -1, and the provider is notified even when no selection came back.
				if(!isActivityGone())
				{
					minMillis = -1;
					maxMillis = -1;

					if(result != null)
					{
						minMillis = result.minMillis;
						maxMillis = result.maxMillis;
						// A DateSelection built from a null date array carries -1 for both dates,
						// so setDates falls back to its tomorrow-based defaults.
						setDates(result.arrivalMillis, result.departureMillis, true, getContext());
						setLimits(minMillis, maxMillis);
					}

					if(getParentFragment() instanceof SelectionProvider)
						((SelectionProvider)getParentFragment()).onSelectionChanged();
					else if (getActivity() instanceof SelectionProvider)
                        ((SelectionProvider)getActivity()).onSelectionChanged();
				}
			}
		});
	}

	/**
	 * Runs on the background thread through compute. A provider parent fragment wins over a
	 * provider activity, and the main voyage is read only when neither exists; any exception
	 * yields null.
	 */
	private DateSelection fetchSelection()
    {
		try
		{
            if(getParentFragment() instanceof SelectionProvider)
                return ((SelectionProvider)getParentFragment()).getSelection();
            else if (getActivity() instanceof SelectionProvider)
                return ((SelectionProvider)getActivity()).getSelection();

            return new DateSelection(VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(getContext())).travelDates);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Tag 1 edits the arrival and any other tag edits the departure. Only the hour and minute
	 * change; the date, seconds and milliseconds stay. For example, an arrival at 00:00 on the
	 * 11th with 14:30 chosen becomes 14:30 on the 11th. Returns true on every path, including when
	 * the activity is gone and nothing changes.
	 */
	@Override
	public final boolean onTimeChosen(int hourOfDay, int minute, int tagId){
		if(isActivityGone())
			return true;

		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(tagId == 1 ? getArrivalMillis() : getDepartureMillis());
		
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		
		if(tagId == 1)
			arrivalMillis = c.getTimeInMillis();
		else
			departureMillis = c.getTimeInMillis();
		
		setDates(arrivalMillis, departureMillis, true, getContext());

		return true;
	}

	// Opens the time picker for the arrival time (tag 1).
	static void openFirstTimePicker(TowDateTravelWithTimeFragment fragment)
	{
		// The picker opens at the stored arrival's hour and minute, and tag 1 routes the result
		// back to arrivalMillis in onTimeChosen.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(fragment.getArrivalMillis());
		TimePickerFragment.showTimePicker(fragment.getChildFragmentManager(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 1);
	}

	// Opens the time picker for the departure time (tag 2).
	static void openSecondTimePicker(TowDateTravelWithTimeFragment fragment)
	{
		// The picker opens at the stored departure's hour and minute; tag 2 makes onTimeChosen
		// update departureMillis.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(fragment.getDepartureMillis());
		TimePickerFragment.showTimePicker(fragment.getChildFragmentManager(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 2);
	}

	/**
	 * The base class forwards this true to ActivityNavigator whenever it opens a date picker.
	 */
	@Override
	protected final boolean isTimeEnabled() {
		return true;
	}

    @Override
	protected final int getLayoutResId(){
		return R.layout.tow_date_with_time_fragment;
	}

	/**
	 * Carries the dates to show and the picker range, all in epoch milliseconds; the no-argument
	 * constructor leaves all four at 0 for providers to fill.
	 */
	public final static class DateSelection{
		public long arrivalMillis, departureMillis, minMillis, maxMillis;

        public DateSelection(){

        }

        public DateSelection(Date[] dates) {
            // A null array gives -1 for both dates, while a non-null array must have non-null
            // elements at indexes 0 and 1.
            arrivalMillis = dates != null ? dates[0].getTime() : -1;
            departureMillis = dates != null ? dates[1].getTime() : -1;
        }
    }

	/**
	 * getSelection is called on the background thread, and onSelectionChanged is called after the
	 * result has been drawn.
	 */
	public interface SelectionProvider{
		DateSelection getSelection();
		void onSelectionChanged();
	}
}
