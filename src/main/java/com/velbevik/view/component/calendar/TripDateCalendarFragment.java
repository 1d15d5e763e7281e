/*
 * Hosts a strip of trip-day tabs that stays hidden until setData has run a
 * TripDateCalendarLoadTask. That task fills selectedDates in the background, then builds the tabs
 * on tabLayout and shows the view only when there are at least two days. onDestroy nulls tabLayout
 * and selectedDates, and the load task reads both.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velbevik.background.AsyncRunner;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Date;

public class TripDateCalendarFragment extends MtripBaseFragment {
    ArrayList<Date> selectedDates = new ArrayList<>();
    TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View inflate = inflater.inflate(R.layout.trip_date_calendar_mode_layout, container, false);
        // Starts hidden. TripDateCalendarLoadTask.onResult sets it to VISIBLE only when two or
        // more days were loaded.
        inflate.setVisibility(View.GONE);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        tabLayout = null;
        ArrayList<Date> tmp1 = selectedDates;
        if (tmp1 != null)
            tmp1.clear();
        selectedDates = null;
    }

    /**
     * Loads the trip days in the background, binds them as tabs to the pager and shows the page at
     * position.
     */
    public void setData(ViewPager pager, int position) {
        AsyncRunner.runInBackground(new TripDateCalendarLoadTask(this, pager, position));
    }

    /**
     * Text for one tab. For template days dateText is left empty and never shown, so only dayName
     * appears.
     */
    static final class DateItem {

        boolean isTemplate = false;
        String dateText;
        String dayName;
    }

}
