/*
 * Dialog that embeds a TripDateFragment calendar and a switch button. When the view is created, it
 * loads the current trip. Selecting a calendar day sets the trip's day number and saves it as the
 * current day in a background AsyncTask. The switch button runs SwitchDayCallback through
 * SwitchDayClickListener. onDestroy clears the trip and calendar references and cancels any
 * pending save.
 */
package com.velbevik.view.trip.detail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.date.DateSelector;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class SwitchDayDialog extends DialogHelper implements DateSelector.DateSelectorListener {
    
    /**
     * Package-private so that SwitchDayClickListener can read the display position.
     */
    TripDateFragment calendar;
    Trip tripData;
    /**
     * Holds at most one pending current-day save, because each new selection cancels the previous
     * one.
     */
    private AsyncTask<Void,Void,Void> switchTask = null;

    public static void show(FragmentManager fm) {
        // showLoading runs before the dialog is created.
        showLoading(fm);
        SwitchDayDialog dialog = new SwitchDayDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);

        Bundle args = new Bundle();
        args.putInt("facebook-session", 1048);
        dialog.setArguments(args);

        dialog.show(fm, SwitchDayDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_switch_day_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // After re-creation, the child fragment manager restores the calendar under its tag, so it
        // is reused; adding it again would embed a second copy.
        Fragment existingFragment = childFragmentManager.findFragmentByTag("date_container");
        if (existingFragment == null) {
            calendar = new TripDateFragment();
            childFragmentManager.beginTransaction()
                    .add(R.id.dateContainer, calendar, "date_container")
                    .commit();
        } else {
            calendar = (TripDateFragment) existingFragment;
        }

        // The current trip is loaded on the main thread, before the button can be clicked.
        tripData = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
        view.findViewById(R.id.switchDayBtn).setOnClickListener(new SwitchDayClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes the onItemSelected guard and the task's null check skip work after
        // destroy.
        tripData = null;
        calendar = null;
        if (switchTask!=null) switchTask.cancel(true);
        switchTask =null;
    }

    @Override
    public final void onLoaded() {

    }

    @Override
    public final void onItemSelected(int position) {

        // Returns when the trip, the calendar or its dates are not ready yet, or when they were
        // cleared in onDestroy.
        if (tripData == null || calendar == null || calendar.calendarView == null || calendar.calendarView.dates == null) return;
        // dayNumber changes at once on the UI thread, so a later switch click reads the newly
        // selected day.
        tripData.dayNumber = calendar.getDisplayPosition();
        // cancel(true) interrupts a running save, and doInBackground's catch logs any exception
        // that results.
        if (switchTask!=null) switchTask.cancel(true);
        switchTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                try {
                    // tripData is checked again here, because onDestroy can clear it while the
                    // task waits.
                    if (tripData != null)
                        Trip.updateCurrentDay(SuggestionDao.getInstance(getContext()), tripData.dayNumber, tripData.pk, tripData.shareId);

                } catch (Exception e) {
                    ExceptionReporter.logException(e,false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        };
        // Runs on AsyncTask's default serial executor.
        switchTask.execute();

    }



    @Override
    public final void onItemAdvanced(int position) {

    }

    @Override
    public final void onItemRetreated(int position) {

    }
}
