/*
 * A time-picker dialog fragment. showTimePicker stores the initial hour, minute and a session
 * status in its arguments. onCreateDialog builds the platform TimePickerDialog from them.
 * onTimeSet passes the chosen time and the stored status to a TimeSetListener, either the parent
 * fragment or the hosting activity.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.tahiti.R;

import java.util.Calendar;

public class TimePickerFragment extends LocationAwareDialog implements TimePickerDialog.OnTimeSetListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Calendar c = Calendar.getInstance();
        Bundle args = getArguments();
        // Falls back to the current hour and minute when the keys are absent, though
        // showTimePicker always sets them.
        int hour = args.getInt("KEY_HOUR_OF_DAY", c.get(Calendar.HOUR_OF_DAY));
        int minute = args.getInt("KEY_MINUTE", c.get(Calendar.MINUTE));

        // The picker follows the device's 12/24-hour setting, and this fragment receives the
        // result.
        return new TimePickerDialog(getActivity(), R.style.Theme_datePiker, this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
    {
        // The parent fragment is checked first, then the activity. When neither implements the
        // listener, the chosen time is dropped, and the boolean returned by onTimeChosen is not
        // used.
        if(getParentFragment() instanceof TimeSetListener)
            ((TimeSetListener) getParentFragment()).onTimeChosen(hourOfDay, minute, getArguments().getInt("facebook-session", -1));
        else if (getActivity() instanceof TimeSetListener)
            ((TimeSetListener) getActivity()).onTimeChosen(hourOfDay, minute, getArguments().getInt("facebook-session", -1));
    }

    public static void showTimePicker(FragmentManager fm, int hour, int minute, int sessionStatus)
    {
        DialogHelper.presentFragment(fm, TimePickerFragment.class.toString());
        TimePickerFragment picker = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_HOUR_OF_DAY", hour);
        args.putInt("KEY_MINUTE", minute);
        args.putInt("facebook-session", sessionStatus);
        args.putBoolean("NEED_VALIDATION", false);
        picker.setArguments(args);
        picker.show(fm, TimePickerFragment.class.toString());
    }

    public interface TimeSetListener
    {
        /**
         * sessionStatus is the int given to showTimePicker, or -1 when the argument is missing.
         */
        boolean onTimeChosen(int hour, int minute, int sessionStatus);
    }
}
