package com.velbevik.view.map;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.task.CursorLoader;
import com.velbevik.view.trip.TripActivity;
import com.tahiti.R;

/**
 * Base of the trip map screens: the stops of the current trip day on the map, with the list of
 * them below. A tap on a row saves the day, period and map position and opens the stop's
 * actions; a tap on a marker shows its row.
 * Loaders: 0 reads the current trip and its day for the list, 3 reads the list again, 4 reads the
 * same rows for the map.
 */
public abstract class BaseTripMapActivity<T extends AbstractMapFragment> extends BaseMapViewActivity<T>
        implements LoaderManager.LoaderCallbacks<Cursor>, AbstractMapFragment.MapViewListener {

    /** The current trip, read again by loader 0. */
    protected Trip tripPlan;
    /** The trip whose period a tapped stop sets (see {@link SaveTripTask}). */
    Trip visitState;
    /** Whether the stop last tapped is the first of the day. */
    boolean firstDay;
    /** The period type of the stop last tapped, when it is not the first of the day. */
    int currentPeriod;

    ListView listView;
    /** True while the list is moved to a marker's row, so that move is not taken as the user's. */
    boolean selectingFromMap;

    /** Binds the list and its button and reads the trip. The trip screens now open on the map. */
    @Override
    protected void initMap() {
        AppSettings.getInstance(getApplicationContext()).putValue("IS_MAP_MODE", true);
        listView = findViewById(R.id.list);
        listView.setAdapter(new TripAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openStop(position);
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A row chosen in the list is kept, so the list opens on it again.
                if (!selectingFromMap) {
                    AppSettings.getInstance(getApplicationContext()).putInt(getSelectionKey(), position);
                }
                selectingFromMap = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectingFromMap = false;
            }
        });
        findViewById(R.id.listButton).setOnClickListener(new TripMapClickListener(this));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        return new CursorLoader(this) {
            @Override
            public Object loadInBackground() {
                try {
                    final DatabaseAccess dao = SuggestionDao.getInstance(getApplicationContext());
                    if (id == 0 || tripPlan == null) {
                        tripPlan = Trip.loadCurrent(dao, false);
                        visitState = tripPlan;
                    }
                    if (tripPlan == null) {
                        return null;
                    }
                    return TripVisitDao.queryTripDayVisits(tripPlan.dayNumber, tripPlan.pk, dao);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (listView != null && loader.getId() != 4) {
            ((CursorAdapter) listView.getAdapter()).swapCursor(null);
        }
    }

    /** The rows of the current day, as first read: the list shows them at the row kept last. */
    protected void bindTripCursor(Cursor cursor) {
        if (listView == null) {
            return;
        }
        ((CursorAdapter) listView.getAdapter()).swapCursor(cursor);
        final int position = AppSettings.getInstance(getApplicationContext()).getInt(getSelectionKey(), -1);
        if (position >= 0 && cursor != null && position < cursor.getCount()) {
            listView.setSelection(position);
        }
    }

    /** The rows of the current day, read again: the list keeps its place. */
    protected void bindPoiCursor(Cursor cursor) {
        if (listView == null) {
            return;
        }
        ((CursorAdapter) listView.getAdapter()).swapCursor(cursor);
    }

    /** Back from another screen: the stops may have changed there. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (tripPlan != null) {
            getSupportLoaderManager().restartLoader(3, null, this);
        }
    }

    /** The map is ready: it gets the day's stops. */
    @Override
    public void onMapReset() {
        if (tripPlan != null && !isFinishing()) {
            getSupportLoaderManager().restartLoader(4, null, this);
        }
    }

    /**
     * Saves the day, period and map position for the stop of the given row, then opens its
     * actions.
     */
    void openStop(int position) {
        final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor == null || mapFragment == null) {
            return;
        }
        final TripDraft draft = new TripDraft();
        draft.subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
        draft.label = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
        draft.poiId = position;
        draft.showFlag = TripVisitDao.isVisitOwnedBy(AppSettings.getShareId(getApplicationContext()), cursor);
        draft.period = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
        draft.dayType = position + 1;
        final int visitId = cursor.getInt(cursor.getColumnIndex("ZVISIT_Z_PK"));
        AsyncRunner.runInBackground(new SaveTripTask(new TripSession(this, cursor), draft, visitId,
                mapFragment.getZoomLevel()));
    }

    /** The day of the trip shown. */
    int getCurrentDay() {
        return tripPlan != null ? tripPlan.dayNumber : 1;
    }

    /** Where the map's zoom is kept (the key the city area choice resets, see MapStateSaver). */
    public String getZoomKey() {
        return zoomLevelKey(AppSettings2.getInstance(getApplicationContext()).appName, getActivityClass());
    }

    /** The height of the panel (button and list) that lies over the bottom of the map. */
    public int getMapBottomPadding() {
        return listView != null ? ((View) listView.getParent()).getHeight() : 0;
    }

    /** The list button: the trip as a list. */
    protected void openTripSwitch() {
        AppSettings.getInstance(getApplicationContext()).putValue("IS_MAP_MODE", false);
        ActivityNavigator.startActivityClass(TripActivity.class, true, this);
    }

    @Override
    public void exitFlow() {
        ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listView = null;
        tripPlan = null;
        visitState = null;
    }

    /**
     * What a background task needs of the screen: the activity, and the period types of the
     * list's rows as they were when the task was made.
     */
    static final class TripSession {
        final BaseTripMapActivity activity;
        private final int[] periods;

        TripSession(BaseTripMapActivity activity, Cursor rows) {
            this.activity = activity;
            final int current = rows.getPosition();
            periods = new int[rows.getCount()];
            for (int i = 0; i < periods.length; i++) {
                rows.moveToPosition(i);
                periods[i] = rows.getInt(rows.getColumnIndex("ZVISIT_ZPERIODTYPE"));
            }
            rows.moveToPosition(current);
        }

        /** The period type of the given row, or -1 outside the list. */
        int periodFor(int position) {
            return position >= 0 && position < periods.length ? periods[position] : -1;
        }
    }

    /** The stop a row tap opens. */
    static final class TripDraft {
        int subjectId;
        /** The stop's name. */
        String label;
        /** The row of the stop in the list. */
        int poiId;
        /** Whether the visit may be deleted (it is the user's own). */
        boolean showFlag;
        /** The visit's period type. */
        int period;
        /** The stop's number in the day, 1 for the first (its marker's number). */
        int dayType;
    }
}
