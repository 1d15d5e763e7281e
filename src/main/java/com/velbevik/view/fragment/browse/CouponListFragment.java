/*
 * Base for screens that list cursor rows under sticky section headers, filtered by a subject mode,
 * a sort key, an optional date range and a municipality, with the query, adapter and footer choice
 * supplied by the subclass. Setup runs in an AsyncTask started from onActivityCreated.
 * onPreExecute binds the views and adapter on the UI thread, doInBackground loads the mode, filter
 * and saved sort settings, and progress steps 2 and 3 restore saved choices and then call
 * applyFilter, which starts loader 0. Later changes of sort, dates, city or a distance-sorted
 * location all restart loader 0, whose background query reads the current field values. Choices
 * persist in the session under keys built from the concrete class name, sometimes the mode, and
 * the app name.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.holder.SessionHolder;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.cursor.CursorSource;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.LocationFragment;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.picker.CityListDialog;
import com.velbevik.view.fragment.picker.SubjectListDialog;
import com.velbevik.view.fragment.picker.TagListFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.util.Date;

/**
 * Implements the picker callbacks so the city, date and category dialogs can report choices
 * straight back to this list.
 */
public abstract class CouponListFragment extends LocationFragment
        implements AbsListView.OnScrollListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MtripBaseFragment.Host,
        TagListFragment.TagListCallbacks,
        CityListDialog.CityPickerListener,
        SubjectListDialog.DateSelectionListener,
        TitledItem {

	/**
	 * Lets a subclass stop onPause from saving the first visible row, so the stored selection
	 * keeps its earlier value.
	 */
	protected boolean ignoreScrollSave = false;
	private boolean firstLoad = true;
	private Location currentLocation;
	private StickyListHeadersRecyclerGridView recyclerView;
	/**
	 * Subject mode read from the session in initState, 0 when none is stored; several session keys
	 * include it, so keys built before initState runs use 0.
	 */
	protected int mode;

	protected TripMeta filter;
	private SectionedCursorAdapter adapter;

	private String sortKey;
	private Date startDate;
	private Date endDate;

	private boolean sortDescending;

	/**
	 * Loaded in the background setup and passed to TripHelper.getDateRange in progress step 3.
	 */
	private Trip dateSettings;

	protected String municipality;
	private TextView municipalityText;

	private View topBanner;

	/**
	 * Runs inside doInBackground, off the UI thread; mode is read before filter because the filter
	 * is loaded for that mode, and getCurrentSubjectKey leaves mode out of its key since mode is
	 * read through it.
	 */
	public final void initState(){
		currentLocation = LocationCache.getInstance().getLastLocation();

		getClass().getName();
		mode = session.getInt(getCurrentSubjectKey(), 0);

		final SuggestionDao db = SuggestionDao.getInstance(this.getContext());
		filter = Subject.loadSubjectInfo(db, mode);
	}

	private int firstVisibleItem;
	private int visibleItemCount;
	private int scrollState;
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	private boolean prefsLoaded = false;
	/**
	 * Row to scroll to on the next finished load; -1 means none is pending, and onLoadFinished
	 * then scrolls to row 0.
	 */
	private int savedPosition = -1;

	public abstract CursorSource createQuery();

	abstract SectionedCursorAdapter createAdapter();

	/**
	 * Read in progress step 2; a false result, or mode 900001, turns the adapter footer off.
	 */
	public abstract boolean isFooterEnabled();

	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		if (isActivityGone()) return;

		adapter.swapCursor(data);
		if ((data != null) && !isActivityGone() && (recyclerView != null)) {
			// Every load with data scrolls the list: savedPosition 7 scrolls to row 7 and resets
			// it to -1, so the next reload starts at the top unless a position is stored again
			// first.
			recyclerView.setSelection(Math.max(savedPosition, 0));
			savedPosition = -1;

			// Runs once per fragment instance: reveals the banner and clears the saved search-open
			// flag.
			if (firstLoad) {
				firstLoad = false;
				topBanner.setVisibility(View.VISIBLE);
				session.remove(searchOpenKey());
			}
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// The query is built when the load runs, not when the loader is created, so it reads
		// sortKey, the dates and municipality as they stand at that moment.
		return new CursorLoader(getActivity()) {
			@Override
			public final Cursor loadInBackground() {
				return CommonUtils.prepareCursor(createQuery().queryCursor(0, mode, filter, -1, sortKey,
						startDate, endDate, "", 1, -1, municipality,
						false, false, null, null, SuggestionDao.getInstance(CouponListFragment.this.getContext())));
			}

			@Override
			public final void onStartLoading() {
				// Forces a new query on every start instead of keeping an earlier cursor.
				forceLoad();
				super.onStartLoading();
			}
		};
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_browser_coupon_list_activity_new, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup order matters: onPreExecute creates the views and adapter, step 2 installs the
		// adapter and restores position and city, and only then step 3 calls applyFilter, so the
		// first query already sees the restored city.
		new AsyncTask() {
			@Override
			protected final Object doInBackground(final Object[] params) {
                if (isActivityGone()) return false;

				initState();
				// With no filter, or with mode 0 and a filter that is not a special kind, setup
				// stops and onPostExecute calls exitFlow.
				if ((filter != null)
                        && ((mode > 0) || filter.isSpecialKind())) {
					// Posted before the sort settings are computed; the UI thread handles step 2
					// while this thread carries on.
					publishProgress(2);

					dateSettings = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
					sortKey = ViewUtils.resolveDateSetting(mode, filter.isEvent(), dateSettings, optionKey(), SuggestionDao.getInstance(getContext()));
					sortDescending = session.getBoolean(flagKey(), false);

					BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext()));
					// sortKey, sortDescending and dateSettings are all assigned before this step
					// is posted, so step 3 reads their loaded values.
					publishProgress(3);

					return true;
				}

				return false;
			}

			@Override
			protected final void onPostExecute(final Object result) {
                if (isActivityGone()) return;

				// True means the list was set up and message 145 is posted to the activity; false
				// ends the flow.
				if (!((Boolean) result).booleanValue()) {
					((BaseMtripActivity) getActivity()).exitFlow();
				} else {
					((BaseMtripActivity) getActivity()).postMessageWithArg(145);
				}
			}

			@Override
			protected final void onPreExecute() {
				showStatus(145);

				recyclerView = (StickyListHeadersRecyclerGridView) getView().findViewById(R.id.recyclerViewList);
				UtilsRecyclerView.applyStyle(recyclerView, false, 1, getContext());

				if (adapter == null) {
					adapter = createAdapter();
				}

				topBanner = getView().findViewById(R.id.TopBanner);
				municipalityText = (TextView) getView().findViewById(R.id.textDisplayMuniBtnTV);
			}

			@Override
			protected final void onProgressUpdate(final Object[] values) {
				// Values arrive as Integer 2 or 3; any other value passes through the switch
				// without effect.
				if (isActivityGone() || (values == null) || (values.length <= 0) || (values[0] == null)) return;

				try {
					switch (Integer.parseInt(values[0].toString())) {
					case 2:
						// Saved row, city and message are restored only once, even if step 2 is
						// posted again.
						if (!prefsLoaded) {
							prefsLoaded = true;

							// Defaults to 0, so with nothing saved the first load scrolls to the
							// top.
							savedPosition = session.getInt(selectionKey(), 0);
							municipality = session.getString(getMunicipalityKey(), "");
							session.putString(messageKey(), "");
						}

						adapter.footerEnabled = ((mode == 900001) || !isFooterEnabled()) ? false : true;
						recyclerView.setAdapter(adapter);

						break;
					case 3: {
						// Only these two sort keys, compared ignoring case, use a date range; the
						// stored values are the millisecond times applyFilter writes, or -1 when
						// none was saved, and TripHelper turns them, with the trip, into start and
						// end dates.
						if (("trip_dates".equalsIgnoreCase(sortKey)) || ("ac_date".equalsIgnoreCase(sortKey))) {
							final long startGap = session.getLong(startDateKey(), -1L);
							final long endGap = session.getLong(endDateKey(), -1L);

							final Trip settings = dateSettings;
							if (filter != null) {
								filter.isEvent();
							}

							final Date[] dates = TripHelper.getDateRange(startGap, endGap, settings);
							applyFilter(sortKey, dates[0], dates[1], sortDescending);
						} else {
							applyFilter(sortKey, null, null, sortDescending);
						}
						break;
					}
					}
				} catch(Exception e) {
					// A failure in either step is reported and not rethrown; if it happens before
					// applyFilter, no load starts.
					ExceptionReporter.report(e, false);
				}
			}
		}.execute();
	}

	/**
	 * Fields are set before the loader restarts so the new query uses them; dates are saved only
	 * when both are given, so clearing them leaves the last stored range in the session, where
	 * step 3 reads it again on the next setup.
	 */
	public final void applyFilter(final String sortKey, final Date startDate, final Date endDate, final boolean sortDescending) {
		this.sortKey = sortKey;
		this.sortDescending = sortDescending;
		this.startDate = startDate;
		this.endDate = endDate;
		reloadLoader();
		session.putString(optionKey(), this.sortKey);
		session.putBoolean(flagKey(), sortDescending);
		if (startDate != null && endDate != null) {
			session.putLong(startDateKey(), startDate.getTime());
			session.putLong(endDateKey(), endDate.getTime());
		}
	}

	public String searchOpenKey() {
		AppSettings2.load(getContext());
		return "is_search_open_" + scopeName() + "_" + AppSettings2.appName;
	}

	public String messageKey() {
		AppSettings2.load(getContext());
		return "mess_" + scopeName() + "_" + AppSettings2.appName;
	}

    public String startDateKey() {
        AppSettings2.load(getContext());
        return "optComp_new_startdate_" + scopeName() + "_" + mode + "_" + AppSettings2.appName;
    }

    public String endDateKey() {
        AppSettings2.load(getContext());
        return "optComp_new_enddate_" + scopeName() + "_" + mode + "_" + AppSettings2.appName;
    }

	/**
	 * Keys join a prefix, the concrete class name, sometimes mode, and the app name; a subclass
	 * com.example.Deals in mode 3 stores its sort key under optComp_new_com.example.Deals_3_
	 * followed by the app name, so each subclass and mode keeps its own settings.
	 */
	public String optionKey() {
		AppSettings2.load(getContext());
		return "optComp_new_" + scopeName() + "_" + mode + "_" + AppSettings2.appName;
	}

	public String selectionKey() {
		AppSettings2.load(getContext());
		return "current_selection_" + scopeName() + "_" + AppSettings2.appName;
	}

    public String poiKey() {
        AppSettings2.load(getContext());
        return "id_poi_key_of_br_" + scopeName() + "_" + AppSettings2.appName;
    }

	@Override
	public String getPositionKey() {
		AppSettings2.load(getContext());
		return "CURRENT_POSITION_POI_" + scopeName() + "_" + AppSettings2.appName;
	}

	@Override
	public String getMunicipalityKey() {
		AppSettings2.load(getContext());
		return "current_municipality_key_" + scopeName() + "_" + mode + "_" + AppSettings2.appName;
	}

	@Override
	public String getCurrentSubjectKey() {
		AppSettings2.load(getContext());
		return "KY_CURRENT_SUBJECT_" + scopeName() + "_" + AppSettings2.appName;
	}

	/**
	 * The runtime class name, so different subclasses write under different keys.
	 */
	public String scopeName() {
		return getClass().getName();
	}

	private String flagKey() {
		AppSettings2.load(getContext());
		return "optComp_new2_" + scopeName() + "_" + mode + "_" + AppSettings2.appName;
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {
		if (isActivityGone()) return;
		adapter.swapCursor(null);
	}

	@Override
	public void onPause() {
		// Before setup has bound the list, or after onDestroy, nothing is saved.
		if (recyclerView == null) {
			super.onPause();
			return;
		}

		if (!ignoreScrollSave) {
			// Only positions of 0 and above are written.
			if (recyclerView.getFirstVisiblePosition() >= 0) {
				session.putInt(selectionKey(), recyclerView.getFirstVisiblePosition());
			}
		}

		super.onPause();
	}

	@Override
	public final void onDateSelected(final String sortType, final Date startDate, final Date endDate, final boolean descending) {
		// An empty sort type is ignored and the current sort and dates stay; otherwise this works
		// like applyFilter.
		if (TextUtils2.isEmpty(sortType)) {
			return;
		}

		this.sortKey = sortType;
		this.sortDescending = descending;
		this.startDate = startDate;
		this.endDate = endDate;
		reloadLoader();
		session.putString(optionKey(), sortKey);
		session.putBoolean(flagKey(), descending);
		if (startDate != null && endDate != null) {
			session.putLong(startDateKey(), startDate.getTime());
			session.putLong(endDateKey(), endDate.getTime());
		}
	}

	@Override
	public final void refresh() {
		reloadLoader();
	}

	/**
	 * The coupon list has no search panel to open.
	 */
	@Override
	public boolean isSearchVisible() {
		return false;
	}

	@Override
	public final void toggleCategorySelected(final int id) {
		CategoryQueries.markSubjectAsSelectedOrUnselected(id, SuggestionDao.getInstance(getContext()));
	}

	@Override
	public final void onCityPicked(final String districtName) {
		// Saved under the mode-scoped city key that progress step 2 reads back.
		session.putString(getMunicipalityKey(), districtName);
		this.municipality = districtName;
		reloadLoader();
		if (municipalityText != null) {
			// An empty name shows All cities, the none string (compared ignoring case) shows
			// Others, and any other value shows the name itself.
			municipalityText.setText(TextUtils2.isEmpty(districtName)
                    ? getString(R.string.All_cities)
                    : (districtName.equalsIgnoreCase(getString(R.string._none_)) ? getString(R.string.Others) : districtName));
		}
	}

	@Override
	public final Date getStartDate() {
		return startDate;
	}

	@Override
	public final Date getEndDate() {
		return endDate;
	}

	@Override
	public final String getSelectedCity() {
		return municipality;
	}

	@Override
	public final String getSelectedSubjectType() {
		return sortKey;
	}

	@Override
	public final void onLocationUpdate(final int level, final int nav, final Location location) {
		// Small moves are ignored and currentLocation keeps the old fix, so the next check
		// compares against it.
		if (!LocationUtils.isLocationChangeSignificant(currentLocation, location, this)) {
			return;
		}

		currentLocation = location;

		if (recyclerView != null) {
			// Keeps the current row so the reload below returns to it instead of jumping to the
			// top.
			savedPosition = recyclerView.getFirstVisiblePosition();
		}

		// Only a distance sort changes order with location, so only it queries again; other sorts
		// just redraw their rows.
		if ("distance".equalsIgnoreCase(sortKey)) {
			reloadLoader();
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops loader 0 and drops its cursor before the fields below are cleared.
		getLoaderManager().destroyLoader(0);

		adapter = null;

		if (recyclerView != null) {
			recyclerView.reset();
			recyclerView = null;
		}

		currentLocation = null;
		sortKey = null;
		dateSettings = null;
		startDate = null;
		endDate = null;
		topBanner = null;

		if (selectedItems != null) {
			selectedItems.clear();
			selectedItems = null;
		}

		filter = null;
		municipality = null;
		municipalityText = null;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		boolean refresh = true;
		isScrolling = scrollState != SCROLL_STATE_IDLE;
		this.scrollState = scrollState;

		// While scrolling, redraw only when the visible range runs past the laid-out children.
		if (scrollState != SCROLL_STATE_IDLE) {
			// With the first visible item at 10 and 5 visible, the sum 15 exceeds 12 laid-out
			// children and triggers a redraw; with 20 children it does not.
			refresh = recyclerView != null && firstVisibleItem + visibleItemCount > recyclerView.getChildCount();
		}

		if (refresh && recyclerView != null) {
			recyclerView.invalidate();
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		// Caches the range that onScrollStateChanged compares with the child count.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}

	protected final void applyOptions(final int flags, final int subjectId) {
		// Stores the current mode under the subject key, so initState restores this mode on the
		// next setup.
		saveState(true);
		// With ACCOMODATION_GENIUS as data source, the flags and subject id are not saved, but the
		// subclass is still notified.
		if (SessionHolder.getInstance().dataSource != ScreenOrigin.ACCOMODATION_GENIUS) {
			session.putInt(poiKey(), flags);
			session.putInt(getPositionKey(), subjectId);
		}

		onOptionChanged(flags, subjectId);
	}

	abstract void onOptionChanged(int flags, int subjectId);

	/**
	 * false removes the search, message, subject and current-mode city keys, so the next setup
	 * reads mode 0 and no city; true only saves mode.
	 */
	protected final void saveState(final boolean directly) {
		if (!directly) {
			session.removeKeys(searchOpenKey(), messageKey(), getCurrentSubjectKey(), getMunicipalityKey());
		} else {
			session.putInt(getCurrentSubjectKey(), mode);
		}
	}

	private void reloadLoader() {
		// restartLoader discards any load in progress and queries again with the current fields;
		// it also creates loader 0 if it does not exist yet.
		getLoaderManager().restartLoader(0, null, this);
	}

	private boolean isScrolling = true;
}
