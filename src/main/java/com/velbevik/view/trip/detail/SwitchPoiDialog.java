/*
 * Edits one POI visit in the current trip by moving it to another day, changing its period or
 * deleting it. onCreate copies the ids from the arguments, onViewCreated attaches or reuses the
 * TripDateFragment date picker and wires the delete row, and onActivityCreated starts
 * PeriodListLoader to fill the period radio group. Day changes arrive through the
 * DateSelectorListener callbacks and are saved by saveVisit. Period changes and date selection
 * trigger refreshClosedState. Database work runs through AsyncRunner and reports to a
 * PoiSwitchListener, trying the parent fragment first and then the activity.
 */
package com.velbevik.view.trip.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.date.DateSelector;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.Date;

/**
 * Single POI visit modifications - change visit period, change visit day or remove visit.
 *
 */
public class SwitchPoiDialog extends DialogHelper implements DateSelector.DateSelectorListener {
    /**
     * A View used to add POI visiting periods.
     */
    RadioGroup periodGroup;

    /**
     * The ids are filled in onCreate from the arguments, before any view exists, and default to -1
     * when an argument is missing.
     */
    int visitId;
    int poiId;

    private Poi poiData;
    private View closedButton;
    /**
     * This is the period the visit currently has. It pre-checks its radio button and is used for
     * the closed check on load and on date selection.
     */
    int periodId;
    /**
     * On delete this is compared with 900000 to force the accommodation period.
     */
    int subjectId;
    TripDateFragment calendarFragment;

    /**
     * onPeriodChanged receives the new one-based day number from saveVisit.
     */
    public interface PoiSwitchListener {
        void onVisitChanged();
        void onPoiRemoved();
        void onPeriodChanged(int newTimeSlot);
        void onVisitDeleted();
    }

    public static void open(FragmentManager fm, final int periodId, final int currentSubject, final int poiId, final int visitId, final String poi_title) {

        presentFragment(fm, SwitchPoiDialog.class.toString());
        //setup fragment
        SwitchPoiDialog f = new SwitchPoiDialog();
        f.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);

        Bundle b = new Bundle();
        b.putInt("facebook-session", -10000);
        b.putInt("KY_PERIOD", periodId);
        b.putInt("KY_CURRENT_SUBJECT", currentSubject);
        b.putInt("ID_POI_KEY", poiId);
        b.putInt("KY_ID_VISIT", visitId);
        b.putString("ZA_ZNAME", poi_title);

        f.setArguments(b);
        f.show(fm, SwitchPoiDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_switch_poi_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // Looking up the tag first reuses a date fragment restored with the dialog, instead of
        // adding a second one into dateContainer.
        Fragment dateContainerFragment = fm.findFragmentByTag("date_container");
        if (dateContainerFragment == null) {
            calendarFragment = new TripDateFragment();
            fm.beginTransaction()
                    .add(R.id.dateContainer, calendarFragment, "date_container")
                    .commit();
        } else {
            calendarFragment = (TripDateFragment) dateContainerFragment;
        }
        //scroll the date selector to the fragment's position
        final int position = calendarFragment.getPosition();
        // The calendar view may not exist yet right after the add is committed, so both it and its
        // list are checked before scrolling.
        if (calendarFragment.calendarView != null) {
            final DateSelector selector = calendarFragment.calendarView;
            if (selector.dateList != null) {
                selector.dateList.setPosition(position);
            }
        }

        //Setup POI title
        final TextView dialogTitle = view.findViewById(R.id.poiNameTV);
        dialogTitle.setText(getArguments().getString("ZA_ZNAME"));

        periodGroup = ((RadioGroup)view.findViewById(R.id.periodRG));

        view.findViewById(R.id.deleteRow).setOnClickListener(new DeleteRowClickListener(this, fm));

        closedButton = view.findViewById(R.id.closedBtn2);
        // The button stays hidden until refreshClosedState finds the POI not allowed in the chosen
        // period.
        closedButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts after the view exists because it adds buttons to periodGroup.
        AsyncRunner.runInBackground(new PeriodListLoader(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the views lets late background results bail out; refreshClosedState checks
        // closedButton for this.
        periodGroup = null;
        calendarFragment = null;
        closedButton = null;
        poiData = null;
    }

    /**
     * Shows closedButton when the POI is not allowed in the period on the selected date. Any error
     * counts as allowed and hides the button. Without a date list, selectedIndex picks the date;
     * otherwise the date list's position does. The date stays null when the selector or its dates
     * are missing.
     */
    void refreshClosedState(final int periodId) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                try {
                    // The POI is loaded once and kept in poiData for later refreshes.
                    if (poiData == null) {
                        poiData = Poi.loadById(poiId, SuggestionDao.getInstance(getContext()));
                    }
                    //date currently shown by the date selector
                    final DateSelector selector = calendarFragment.calendarView;
                    Date date = null;
                    if (selector != null && selector.dates != null) {
                        // Example: with no dateList, three dates and selectedIndex 1, the second
                        // date is used, while selectedIndex 3 gives null. With a dateList, its
                        // position indexes the dates directly.
                        date = selector.dateList == null
                                ? (selector.dates.size() > selector.selectedIndex ? selector.dates.get(selector.selectedIndex) : null)
                                : selector.dates.get(selector.dateList.getPosition());
                    }
                    return poiData.isAllowedInPeriod(date, SuggestionDao.getInstance(getContext()), TimeSlot.valueOf(periodId));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return true;
            }

            @Override
            public final void onResult(Object result) {
                final Boolean allowed = (Boolean) result;
                super.onResult(allowed);
                if (isActivityGone() || closedButton == null) {
                    return;
                }
                closedButton.setVisibility(allowed ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getArguments();
        // When there are no arguments, the ids stay at the int default of 0 rather than -1.
        if (b != null) {
            subjectId = b.getInt("KY_CURRENT_SUBJECT",-1);
            poiId = b.getInt("ID_POI_KEY",-1);
            visitId = b.getInt("KY_ID_VISIT",-1);
            periodId = b.getInt("KY_PERIOD",-1);
        }
    }

    @Override
    public final void logInfo(int which, String callback, Object context) {
        switch (which) {
            // This runs when the confirmation opened by DeleteRowClickListener reports this string
            // id back; other ids go to DialogHelper.
            case R.string.Do_you_want_to_delete_this_visit_from_your_trip__:
                AsyncRunner.runInBackground(new BackgroundTask() {
                    @Override
                    public final Object compute() throws Exception {
                        try {
                            //delete visit from the selected day
                            final int day_nr = calendarFragment.getDisplayPosition();
                            //accommodation subject always uses the accommodation period
                            final int period = subjectId == 900000
                                    ? TimeSlot.ACCOMMODATION.idMtrip
                                    : periodGroup.getCheckedRadioButtonId();
                            final SuggestionDao d = SuggestionDao.getInstance(getContext());
                            final Trip current = Trip.getCurrent(d);
                            // An accommodation period goes through deleteAccommodationVisits for
                            // the whole day. Other periods remove this POI's visit for that day
                            // and period.
                            if (PeriodTypeQueries.isAccommodation(d, period)) {
                                return TripVisitDao.deleteAccommodationVisits(day_nr, current.pk, d);
                            } else {
                                return TripVisitDao.removeVisit(poiId, day_nr, period, true, true, current.pk, true, false, d);
                            }
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        // Errors fall through to false, but onResult still notifies onPoiRemoved
                        // and dismisses.
                        return false;
                    }

                    @Override
                    public final void onResult(Object result) {
                        super.onResult((Boolean) result);
                        if (isActivityGone()) {
                            return;
                        }
                        //notify listener and close the dialog
                        if (getParentFragment() instanceof PoiSwitchListener) {
                            ((PoiSwitchListener)getParentFragment()).onPoiRemoved();
                        } else if (getActivity() instanceof PoiSwitchListener) {
                            ((PoiSwitchListener)getActivity()).onPoiRemoved();
                        }
                        dismiss();
                    }
                });
                break;
            default:
                super.logInfo(which, callback, context);
        }
    }

    @Override
    public final void onItemAdvanced(final int newDayPosition) {
        // The selector position gets one added to form the day number, so position 2 saves day 3.
        saveVisit(newDayPosition + 1);
    }

    private void saveVisit(final int dayNr) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                try {
                    final SuggestionDao d = SuggestionDao.getInstance(getContext());
                    Trip trip = Trip.getCurrent(d);
                    // The current day is updated only when moving the visit succeeds; otherwise
                    // false is returned.
                    if (TripVisitDao.updateVisitDay(visitId, dayNr, d)) {
                        return Trip.updateCurrentDay(d, dayNr, trip.pk, trip.shareId);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return false;
            }

            @Override
            public final void onResult(Object result) {
                super.onResult((Boolean) result);
                if (isActivityGone()) {
                    return;
                }
                // Listeners are told regardless of the boolean result.
                if (getParentFragment() instanceof PoiSwitchListener) {
                    ((PoiSwitchListener)getParentFragment()).onPeriodChanged(dayNr);
                } else if (getActivity() instanceof PoiSwitchListener) {
                    ((PoiSwitchListener)getActivity()).onPeriodChanged(dayNr);
                }
            }
        });
    }

    @Override
    public final void onItemRetreated(final int newDayPosition) {
        saveVisit(newDayPosition + 1);
    }

    @Override
    public final void onItemSelected(int newDayPosition) {
        // Skips until the view, the cached POI and the calendar exist. The first refresh comes
        // from onLoaded or a period change, which loads poiData.
        if (closedButton == null || poiData == null || calendarFragment == null || isActivityGone()) {
            return;
        }
        refreshClosedState(periodId);
    }

    @Override
    public final void onLoaded() {
        // When the date selector reports that it has loaded, the closed state is first checked for
        // the visit's own period.
        refreshClosedState(periodId);
    }

}
