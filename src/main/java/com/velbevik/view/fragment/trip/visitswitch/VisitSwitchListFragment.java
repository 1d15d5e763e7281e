/*
 * Shows the visits of one day period of a trip in a sticky-header list whose rows can be reordered
 * by dragging. onCreate takes the trip from the hosting TripActivitySwitchActivity and the period
 * from the arguments. LoadVisitsTask builds the cursor in the background. On the main thread it
 * then creates a VisitSwitchAdapter wired to switchHost, replaces the floating header decoration
 * and attaches a new ItemTouchHelper. Callbacks from SwitchPoiDialog either reload the list or
 * pass the event on to the parent fragment, or else to the activity, when that is a
 * PoiSwitchListener.
 */
package com.velbevik.view.fragment.trip.visitswitch;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.adapter.decorator.FloatingHeaderDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.trip.SaveTripDetailsTask;
import com.velbevik.view.fragment.trip.visitswitch.adapter.VisitSwitchAdapter;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.detail.SwitchPoiDialog;
import com.tahiti.R;

public class VisitSwitchListFragment extends MtripBaseFragment implements SwitchPoiDialog.PoiSwitchListener {

    /**
     * Period type minus one: cursors are built for periodIndex + 1, and onPeriodChanged stores
     * periodType - 1, so period type 3 becomes index 2 and is queried as 3 again.
     */
    int periodIndex;

    private StickyListHeadersRecyclerGridView listView;
    private Trip trip;
    private ItemTouchHelper touchHelper;
    private FloatingHeaderDecoration decoration;

    /**
     * The adapter reaches the fragment through this object; startDrag needs touchHelper, which
     * exists only after LoadVisitsTask has attached an adapter.
     */
    private VisitSwitchHost switchHost = new VisitSwitchHost() {
        @Override
        public void saveVisit(int targetDayPeriod, int periodIndex, int orderInPeriod, int dayNumber, int mainPosition, String moverMainData) {
            // The save runs in the background, and the task receives this fragment along with the
            // target period, order, day and positions.
            AsyncRunner.runInBackground(new SaveTripDetailsTask(trip, targetDayPeriod, periodIndex, VisitSwitchListFragment.this,
                    orderInPeriod, dayNumber, mainPosition, moverMainData));
        }

        @Override
        public void startDrag(@NonNull RecyclerView.ViewHolder viewHolder) {
            touchHelper.startDrag(viewHolder);
        }

        @Override
        public Trip getTrip() {
            return trip;
        }

        @Override
        public Cursor loadVisits() {
            // Unlike LoadVisitsTask, this builds the cursor on the caller's thread and has no trip
            // or activity checks.
            return TripVisitDao.buildVisitCursor(VisitSwitchListFragment.this.periodIndex + 1, trip, VisitSwitchListFragment.this);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_switch_visit_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(listView, true, 2, getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here because trip is only set in onCreate.
        new LoadVisitsTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list view is reset before its reference is dropped, and the other references are
        // released with it.
        if (listView != null) {
            listView.reset();
            listView = null;
        }
        switchHost = null;
        touchHelper = null;
        trip = null;
        decoration = null;
    }

    /**
     * The raw AsyncTask passes its result as an Object, which onPostExecute casts back to a
     * Cursor.
     */
    final class LoadVisitsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadVisits();
        }

        @Override
        protected void onPostExecute(Object result) {
            Cursor data = (Cursor) result;
            super.onPostExecute(data);
            // If the activity is gone or onDestroy has cleared trip, the loaded cursor is not
            // shown.
            if (!isActivityGone() && trip != null) {
                VisitSwitchAdapter adapter = new VisitSwitchAdapter(data, switchHost);
                listView.setAdapter(adapter);
                // Removing the decoration from an earlier load keeps header decorations from
                // piling up after each reload.
                if (decoration != null) {
                    listView.removeItemDecoration(decoration);
                    decoration = null;
                }
                decoration = new FloatingHeaderDecoration(adapter, getResources().getDimension(R.dimen.edge_lenght), 783);
                listView.removeItemDecoration(decoration);
                // Index 0 puts the header decoration ahead of any other decorations on the list.
                listView.addItemDecoration(decoration, 0);
                // The adapter is the RowListener, so drag moves land in
                // VisitSwitchAdapter.onRowMoved.
                touchHelper = new ItemTouchHelper(new VisitRowTouchCallback(adapter));
                touchHelper.attachToRecyclerView(listView);
            }
        }

        private Cursor loadVisits() {
            try {
                // Returns null when there is no trip, the activity is gone, or the query throws;
                // the exception is logged and not rethrown.
                if (trip != null && !isActivityGone()) {
                    return TripVisitDao.buildVisitCursor(periodIndex + 1, trip, VisitSwitchListFragment.this);
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
            return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The period index comes from the "num" argument, or is 1 when there are no arguments.
        periodIndex = getArguments() != null ? getArguments().getInt("num") : 1;
        if (getActivity() instanceof TripActivitySwitchActivity) {
            // trip stays null under any other activity, so LoadVisitsTask never shows anything
            // there.
            trip = ((TripActivitySwitchActivity) getActivity()).itinerary;
        }
    }

    @Override
    public void onPoiRemoved() {
        // Reloads this list first, then reports the deletion upward.
        new LoadVisitsTask().execute();
        if (getParentFragment() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getParentFragment()).onVisitDeleted();
        } else if (getActivity() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getActivity()).onVisitDeleted();
        }
    }

    @Override
    public void onVisitChanged() {
        new LoadVisitsTask().execute();
    }

    @Override
    public void onPeriodChanged(int periodType) {
        // Only the index is updated here; no reload happens until some later callback runs
        // LoadVisitsTask.
        periodIndex = periodType - 1;
        if (getParentFragment() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getParentFragment()).onPeriodChanged(periodType);
        } else if (getActivity() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getActivity()).onPeriodChanged(periodType);
        }
    }

    @Override
    public void onVisitDeleted() {
        // Passes the event on without reloading this list.
        if (getParentFragment() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getParentFragment()).onVisitDeleted();
        } else if (getActivity() instanceof SwitchPoiDialog.PoiSwitchListener) {
            ((SwitchPoiDialog.PoiSwitchListener) getActivity()).onVisitDeleted();
        }
    }
}
