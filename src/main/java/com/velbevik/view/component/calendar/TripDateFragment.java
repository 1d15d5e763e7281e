/*
 * Shows a DateSelector for choosing one trip day, wired to the parent fragment if it implements
 * DateSelectorListener, otherwise to the activity. Subclasses can change the layout and make the
 * selector expandable by overriding getLayoutId and isExpandable. If neither host is a listener,
 * calendarView stays null and both position getters return -1.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.view.date.DateSelector;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class TripDateFragment extends MtripBaseFragment {
    public DateSelector calendarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        int laId = getLayoutId();
        View view = inflater.inflate(laId, container, false);
        DateSelector.DateSelectorListener tmpHost = null;
        if (getParentFragment() instanceof DateSelector.DateSelectorListener)
            tmpHost = (DateSelector.DateSelectorListener) getParentFragment();
        else if (getActivity() instanceof DateSelector.DateSelectorListener)
            tmpHost = (DateSelector.DateSelectorListener) getActivity();
        if (tmpHost != null)
            calendarView = new DateSelector(view, SuggestionDao.getInstance(getContext()),
                    tmpHost, isExpandable(), false);
        return view;
    }

    @Override
    public void onDestroy(){
        // Drops the selector's date lists but keeps calendarView itself, so getPosition still
        // calls into it afterwards.
        super.onDestroy();
        if (calendarView != null) {
            calendarView.dateList = null;
            if (calendarView.dates != null)
                calendarView.dates.clear();
            calendarView.dates = null;
        }
    }

    /**
     * One-based for display: index 0 gives 1, while -1 (no selector) stays -1.
     */
    public final int getDisplayPosition() {
        int position = this.getPosition();
        return position == -1 ? -1 : position + 1;
    }

    public final int getPosition() {
        return calendarView == null ? -1 : calendarView.getSelectedIndex();
    }

    protected int getLayoutId(){
        return R.layout.trip_date_fragment;
    }
    protected boolean isExpandable(){
        return false;
    }
}
