package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.LocationFragment;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.balloon.BrowseMapFragment;
import com.velbevik.view.fragment.map.google.MapBrowserFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.util.Date;

/**
 * Base of the browse-on-map screens: the places of a browse list on the map, with the list of
 * them below, each row with a check box that adds the place to the trip's current day and period
 * or takes it out. The settings keys are the list screen's ({@link #getActivityClass()}), so map
 * and list share subject, search, dates, sort and selection.
 */
public abstract class BaseGuideBrowserMapActivity extends BaseMapViewActivity<AbstractMapFragment>
        implements LoaderManager.LoaderCallbacks<Cursor>, AbstractMapFragment.MapViewListener {

    protected int subjectId;
    protected Trip trip;
    protected int dayNumber;
    protected int periodType;
    protected Location currentLocation;
    protected String searchText;
    protected Date dateFrom;
    protected Date dateTo;
    /** Name of the last tapped place. */
    protected String selection;

    /** The place and check box a "closed, add anyway?" question is about. */
    protected int pendingPoiId = -1;
    protected CheckBox pendingCheckBox;

    ListView listView;

    /** Results of the list screen; the loader queries it. */
    public abstract CursorSource createCursorSource();

    /** A tap on a row: position is the row's place in the list. */
    protected void onItemTap(int position, int itemId) {
        onItemAction(itemId, position, selection);
    }

    /** Opens the place, as a tap in the list screen does. */
    protected void onItemAction(int itemId, int position, String label) {
        onResult(position, itemId);
    }

    /** A toggle of a row's check box. */
    public abstract void onItemToggled(ItemHolder holder);

    @Override
    protected int getLayoutId() {
        return R.layout.guide_browser_map_activity;
    }

    @Override
    protected AbstractMapFragment createMapFragment() {
        final FragmentManager manager = getSupportFragmentManager();
        LocationFragment fragment = (LocationFragment) manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            // As the exploration map chooses: the Google map with connectivity, else the balloon
            // browse map.
            fragment = isTestMode() ? new MapBrowserFragment() : new BrowseMapFragment();
        }
        final FragmentTransaction transaction = manager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        manager.executePendingTransactions();
        return (AbstractMapFragment) fragment;
    }

    /**
     * Reads what the list screen stored, the current trip and location, binds the list and starts
     * the query.
     */
    @Override
    protected void initMap() {
        final AppSettings session = AppSettings.getInstance(getApplicationContext());
        final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
        currentLocation = LocationCache.getInstance().getLocation();
        subjectId = session.getInt(getCurrentSubjectKey(), 0);
        searchText = session.getString(getMessageKey(), "");
        final long from = session.getLong(getStartDateKey(), -1L);
        final long to = session.getLong(getEndDateKey(), -1L);
        dateFrom = from > 0 ? new Date(from) : null;
        dateTo = to > 0 ? new Date(to) : null;
        trip = Trip.getCurrent(dao);
        if (trip != null) {
            dayNumber = trip.dayNumber;
            periodType = trip.period;
        }

        listView = findViewById(R.id.list);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ItemHolder holder = (ItemHolder) view.getTag();
                final Cursor row = (Cursor) parent.getItemAtPosition(position);
                AppSettings.getInstance(getApplicationContext()).putInt(getSelectionKey(), position);
                selection = DatabaseAccess.getString(row, "ZA_ZNAME");
                onItemTap(position, holder.poiId);
            }
        });
        findViewById(R.id.listButton).setOnClickListener(new GuideBrowserClickListener(this));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this) {
            @Override
            public Object loadInBackground() {
                try {
                    final AppSettings session = AppSettings.getInstance(getApplicationContext());
                    final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
                    // The subject's settings, as the list screen hands them to the same query.
                    return CommonUtils.prepareCursor(createCursorSource().queryCursor(0, subjectId,
                            Subject.loadSubjectInfo(dao, subjectId), -1,
                            session.getString(getOptCompKey(), ""), dateFrom, dateTo, searchText, 1, -1,
                            session.getString(getMunicipalityKey(), ""), false, false, null, null, dao));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        };
    }

    /** The same rows go to the list and to the map; a saved list position is shown again. */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isFinishing()) {
            return;
        }
        ((CursorAdapter) listView.getAdapter()).swapCursor(data);
        mapFragment.onCursorLoaded(data);
        if (shouldRestoreState()) {
            listView.post(new GuideBrowserPositionRunnable(this,
                    AppSettings.getInstance(getApplicationContext()).getInt(getSelectionKey(), 0)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (listView != null) {
            ((CursorAdapter) listView.getAdapter()).swapCursor(null);
        }
    }

    /** Whether the list position saved under the selection key is shown again. */
    protected boolean shouldRestoreState() {
        return AppSettings.getInstance(getApplicationContext()).getInt(getSelectionKey(), -1) >= 0;
    }

    /** Scrolls the list to the given row. */
    static void showPlaceByPosition(BaseGuideBrowserMapActivity activity, int position) {
        if (activity.isFinishing() || activity.listView == null) {
            return;
        }
        activity.listView.setSelection(position);
    }

    /** Reloads the rows after a place went in or out of the trip. */
    protected void refreshItem(int poiId) {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /** A marker tap shows the place's row in the list. */
    @Override
    public boolean onZoomChanged(int poiId) {
        final CursorAdapter adapter = (CursorAdapter) listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == poiId) {
                listView.post(new GuideBrowserPositionRunnable(this, i));
                return true;
            }
        }
        return false;
    }

    /** The map is ready: it gets the rows, which may have come before it. */
    @Override
    public void onMapReset() {
        if (!isFinishing()) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /** The list button. */
    void openGuideBrowser() {
        openBrowser();
    }

    /** Opens the list screen this map belongs to. */
    void openBrowser() {
        openDefaultScreen();
    }

    void openDefaultScreen() {
        ActivityNavigator.startActivityClass(getActivityClass(), true, this);
    }

    /** Where back leads when no other screen is named. */
    public void openFallbackScreen() {
        openBrowser();
    }

    @Override
    public void exitFlow() {
        openFallbackScreen();
    }

    /** Shows the place of the row at the position in the list, as the list screen does. */
    protected void onResult(int position, int itemId) {
        showFragment(itemId, position, searchText);
    }

    public void showFragment(int itemPosition, int openLayer, String text) {
    }

    /**
     * The positive answer to "closed at that time, add anyway?": adds the pending place to the
     * trip's day and period.
     */
    @Override
    public void logError(int tag, String link, Object data) {
        super.logError(tag, link, data);
        if (tag == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                && pendingPoiId > 0 && trip != null) {
            if (TripVisitDao.insertVisitAtBestPosition(pendingPoiId, dayNumber, periodType, trip.pk,
                    SuggestionDao.getInstance(getApplicationContext())) && pendingCheckBox != null) {
                pendingCheckBox.setChecked(true);
            }
            refreshItem(pendingPoiId);
            pendingPoiId = -1;
            pendingCheckBox = null;
        }
    }

    @Override
    public String getMunicipalityKey() {
        return "current_municipality_key_" + getActivityClass().getName() + "_" + subjectId + "_"
                + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getCategoryKey() {
        return "current_category_key_" + getActivityClass().getName() + "_" + subjectId + "_"
                + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getStartDateKey() {
        return "optComp_new_startdate_" + getActivityClass().getName() + "_" + subjectId + "_"
                + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getEndDateKey() {
        return "optComp_new_enddate_" + getActivityClass().getName() + "_" + subjectId + "_"
                + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public String getOptCompKey() {
        return "optComp_new_" + getActivityClass().getName() + "_" + subjectId + "_"
                + AppSettings2.getInstance(getApplicationContext()).appName;
    }

    @Override
    public void onLocationChanged(int provider, int state, Location location) {
        if (location != null) {
            currentLocation = location;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listView = null;
        pendingCheckBox = null;
        trip = null;
    }

    /** Rows of the list: the place's name and its check box, checked while it is in the trip. */
    private final class ItemAdapter extends CursorAdapter {

        ItemAdapter() {
            super(BaseGuideBrowserMapActivity.this, null, 0);
        }

        @Override
        public View newView(android.content.Context context, Cursor cursor, ViewGroup parent) {
            final View view = LayoutInflater.from(context).inflate(R.layout.guide_browser_map_row, parent, false);
            final ItemHolder holder = new ItemHolder();
            holder.checkBox = view.findViewById(R.id.checkBox);
            view.setTag(holder);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemToggled(holder);
                }
            });
            return view;
        }

        @Override
        public void bindView(View view, android.content.Context context, Cursor cursor) {
            // The list's rows carry the place's columns but no position, so they are read one by
            // one.
            final ItemHolder holder = (ItemHolder) view.getTag();
            final boolean usedInTrip = DatabaseAccess.getIntColumn(cursor, "ZA_ZUSEDINTRIP") == 1;
            holder.poiId = DatabaseAccess.getIntColumn(cursor, "_id");
            holder.label = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");
            holder.selected = !usedInTrip;
            holder.checkBox.setChecked(usedInTrip);
            ((TextView) view.findViewById(R.id.label)).setText(DatabaseAccess.getString(cursor, "ZA_ZNAME"));
        }
    }
}
