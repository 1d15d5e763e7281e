/*
 * Shows the points of interest of one subject as a sectioned recycler list, which can have several
 * columns, with search, sort, tag and city filters, favorites handling and adding places to the
 * current trip. onViewCreated starts LoadDataTask: its prepare step calls initBrowseMode and
 * bindViews, and its background step calls readArguments and then feeds numbered progress steps
 * back into this fragment. When the list is grouped by city area or municipality, loader 1 first
 * computes the section layout and its completion restarts loader 0; loader 0 produces the cursor
 * that is swapped into the adapter. Sort, date range, search text, city and scroll position are
 * kept in the session under keys built from the concrete class name and the app name, several of
 * them also from subjectId. Subclasses supply the adapter, the query source and the add, map and
 * add-place behaviour.
 */
package com.velbevik.view.fragment.browse;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velbevik.ActivityNavigator;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.cursor.CursorSource;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.location2.LocationCache;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.OperationHours;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.poi.TourQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripMeta;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.holder.SessionHolder;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.decorator.GridSpacingDecoration;
import com.velbevik.view.adapter.decorator.PinnedHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.LocationFragment;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.LogListener;
import com.velbevik.view.fragment.picker.CityListDialog;
import com.velbevik.view.fragment.picker.SaveLoadDialog;
import com.velbevik.view.fragment.picker.SubjectListDialog;
import com.velbevik.view.fragment.picker.TagFilterFragment;
import com.velbevik.view.fragment.picker.TagListFragment;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.velbevik.view.fragment.poilist.PhotoViewHolder;
import com.velbevik.view.fragment.poilist.PoiViewHolder;
import com.velbevik.view.fragment.poilist.SeparatorViewHolder;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.guidebrowser.UserSubjectDialog;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the listener interfaces of the pickers and dialogs it opens through
 * getChildFragmentManager, so their results come back to this fragment; many of those callbacks
 * end in reloadData.
 */
public abstract class GuideBrowserFragment extends LocationFragment
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, LogListener,
		TagListFragment.TagListCallbacks, CityListDialog.CityPickerListener,
		SubjectListDialog.DateSelectionListener, PoiViewHolder.PoiItemListener,
		SubjectCategoryDialog.CategorySelectListener, AddPlaceDialogFragment.AddPlaceCallback,
		FragmentCallbacks.ProgressCallback, ValueChangeListener, UserSubjectDialog.OnSubjectsChangedListener,
		LoginSelectionFragment.SelectionListener, TitledItem, MtripBaseFragment.Host {

	/**
	 * Static, so one value is shared by every instance of every subclass; initBrowseMode sets it
	 * from isGuideMode, and the adapter reads it to choose row layouts, view types and holder
	 * behaviour.
	 */
	private static boolean useNewLayout;
	boolean ascendingOrder;
	/**
	 * True only when readArguments finds subjectId 900001; getItemViewType then renders rows whose
	 * type column is "tour" as tour rows.
	 */
	private boolean favoritesMode;
	View addNewPoiButton;
	private ViewGroup filterLayout;
	EditText searchEditText;
	/**
	 * Filled from the current trip's pk in LoadDataTask and passed as that same argument to every
	 * TripVisitDao call in this class.
	 */
	int travelerCount;
	private LayoutInflater inflater;
	private View cancelSearchButton;
	private View topBanner;
	View mapButton;
	private ViewGroup noFavoritesLayout;
	/**
	 * Set by LoadDataTask progress steps 4 and 5; closeSearch shows the overview and tour blocks
	 * again only when the matching flag is true and no tag filter is active.
	 */
	boolean overviewVisible;
	boolean tourVisible;
	private InputMethodManager inputMethodManager;
	private TextView displayButtonText;
	private TextView displayButtonIcon;
	private Date startDate;
	private Date endDate;
	private StaggeredGridLayoutManager layoutManager;
	protected SectionedCursorAdapter adapter;
	private DateFormat dateFormat;
	private View searchAddPoiLayout;
	private TextView noItemSubjectText;
	private TextView noItemIconText;
	private View noItemSubjectLayout;
	private View addAPlaceButton;
	private View noResultView;
	View overviewLayout;
	View tourContainer;
	TextView sortButtonText;
	TextView subjectIcon;
	private TextView municipalityButtonText;
	private View searchEditButtonLayout;
	private boolean showPhotos;
	protected ScreenOrigin browseMode;
	protected boolean expandedMode;
	protected String sortOrder;
	protected String searchQuery;
	protected boolean useMetricUnits;
	/**
	 * Current trip day number and period from LoadDataTask; in its addToTrip branch,
	 * onAddButtonClick adds or removes visits only when both are at least 0.
	 */
	protected int dayOffset;
	protected int periodIndex;
	protected StickyListHeadersRecyclerGridView recyclerView;
	protected int lightGreyColor;
	protected int poiNameColor;
	protected int subjectId;
	protected TripMeta subject;
	protected String selectedMunicipality;
	/**
	 * Reference point for the distance text; it is replaced only when LocationUtils reports a
	 * significant change, and it is set to null in onDestroy.
	 */
	protected Location userLocation;
	protected boolean isHardwareKeyboard;
	/**
	 * Set to the current time in readArguments when isSearchEnabled is true; isItemHighlighted
	 * checks opening hours at this moment.
	 */
	protected Date currentDate;
	protected int tagId;
	protected View displayButton;
	protected View sortButton;
	protected View municipalityButton;
	protected int poiId;
	protected PriceHelper imageHelper;
	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the fragment is
	 * paused are not seen.
	 */
	private final IntentFilter broadcastFilter = new IntentFilter("ba9.com.tahiti");
	/**
	 * When true, onPause does not save the first visible position.
	 */
	protected boolean keepScrollPosition = false;
	protected boolean searchOpen = false;
	/**
	 * Lets onLoadFinished apply the restored search state once, after the first main cursor has
	 * been delivered.
	 */
	private boolean firstLoad = true;

	/**
	 * Dispatches on the "fbMode" extra. 121 reloads. 122 reads "rq_code": 14 reloads and shows the
	 * favorites-loaded message, 12 shows only a done message without reloading, and any other code
	 * reloads. Other fbMode values, including a missing extra read as -1, do nothing. The codes 14
	 * and 12 are the ones this class passes to SyncLauncher.startSync.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {

			if (isActivityGone()) {
				return;
			}

			switch (intent.getIntExtra("fbMode", -1)) {
				case 121:
					reloadData();
					break;
				case 122:
					int rqCode = intent.getIntExtra("rq_code", -1);
					if (rqCode == 14) {
						reloadData();
						TripHelper.showMessage(R.string.Your_favorites_have_been_loaded, getActivity());
					} else if (rqCode == 12) {
						TripHelper.showMessage(R.string.Done, getActivity());
					} else {
						reloadData();
					}
					break;
				default:
					break;
			}
		}
	};

	private SparseArray<String> sectionLabels = new SparseArray<>();
	/**
	 * Caches isItemHighlighted results by poi id; entries stay until onDestroy clears the map, so
	 * the opening-hours query runs once per poi for the life of the fragment.
	 */
	private SparseBooleanArray availabilityCache = new SparseBooleanArray();
	/**
	 * Guards attachSearchListeners so the text watcher and the clear-button listener are added
	 * only once.
	 */
	boolean listenersAttached = false;

	/**
	 * Receives the continuous updates started in onLocationFound. An update is dropped while the
	 * fragment is not visible or when it is below the significance threshold against userLocation.
	 * Otherwise the location is cached and passed to onLocationUpdate with action 301, and loader
	 * 0 is restarted whatever the sort order.
	 */
	private LocationCallback locationCallback = new LocationCallback() {
		@Override
		public final void onLocationResult(LocationResult locationResult) {
			if (isVisible() && !isActivityGone() && locationResult != null) {
				Location location = locationResult.getLastLocation();
				if (!LocationUtils.isLocationChangeSignificant(userLocation, location, GuideBrowserFragment.this)) {
					return;
				}
				LocationCache.getInstance().setLocation(location);
				onLocationUpdate(-1, 301, location);
				// This restart bypasses loader 1, so section boundaries are not recomputed here;
				// with a distance sort, onLocationUpdate may already have restarted loader 0 once
				// for the same update.
				getLoaderManager().restartLoader(0, null, GuideBrowserFragment.this);
			}
		}
	};

	/**
	 * Opens the search panel as a side effect and always returns false.
	 */
	@Override
	public final boolean isSearchVisible() {
		openSearch();
		return false;
	}

	/**
	 * Hides the tour, overview, filter row and top banner and shows the search row. Several of
	 * these views are used without null checks, so bindViews must have run first. Setting
	 * searchOpen makes SearchTextWatcher treat edits as queries and makes onLocationUpdate ignore
	 * location changes.
	 */
	protected final void openSearch() {

		if (isActivityGone()) {
			return;
		}

		if (searchEditButtonLayout != null) {
			searchEditButtonLayout.setVisibility(View.VISIBLE);
		}
		tourContainer.setVisibility(View.GONE);
		overviewLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		if (cancelSearchButton != null) {
			cancelSearchButton.setVisibility(View.VISIBLE);
		}
		topBanner.setVisibility(View.GONE);
		searchEditText.requestFocusFromTouch();
		searchEditText.requestFocus();
		searchOpen = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only inflates the layout; the views are looked up later in bindViews, which LoadDataTask
		// calls.
		return inflater.inflate(R.layout.guide_browser_fragment, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		sortButtonText = (TextView) view.findViewById(R.id.textSortBtnTV);
		subjectIcon = (TextView) view.findViewById(R.id.iconSubjectITV);

		setupBackButton();

		// All further setup is driven by LoadDataTask, so fields such as adapter, subject and
		// sortButton stay null until its steps have run.
		AsyncRunner.runInBackground(new LoadDataTask(this));

	}

	@Override
	public void onResume() {

		super.onResume();

		// buttons are disabled while the loader starts
		if (sortButton != null) {
			sortButton.setEnabled(true);
		}
		if (displayButton != null) {
			displayButton.setEnabled(true);
		}
		setMunicipalityEnabled(true);

		// Paired with the unregister in onPause, so the receiver acts only while the fragment is
		// resumed.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, broadcastFilter);

	}

	@Override
	public void onPause() {
		// Saves only a position above 0, so a list at its top leaves no key. onLoadFinished reads
		// the key, scrolls there and removes it. For example, a first visible item of 14 is stored
		// as 14, and the next delivered cursor with rows scrolls back to 14.
		if (!keepScrollPosition && recyclerView != null && recyclerView.getFirstVisiblePosition() > 0) {
			session.putInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
		}
		super.onPause();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
	}

	/**
	 * Every session key starts from this name, so each subclass keeps its own settings even for
	 * the same subject.
	 */
	public String getClassName() {
		return getClass().getName();
	}

	private void setMunicipalityEnabled(boolean enabled) {
		if (municipalityButton != null) {
			municipalityButton.setEnabled(enabled);
		}
	}

	/**
	 * Falls back to GUIDE when the session holds no data source. This must run before bindViews,
	 * because getColumnCount and the adapter's layouts depend on browseMode and useNewLayout.
	 */
	public void initBrowseMode() {

		// default behavior
		browseMode = SessionHolder.getInstance().dataSource;
		if (browseMode == null) {
			browseMode = ScreenOrigin.GUIDE;
		}

		useNewLayout = isGuideMode();
	}

	/*
	 * Loaders
	 */

	@Override
	public final Loader<Cursor> onCreateLoader(final int loaderId, Bundle arg1) {

		// The loader captures loaderId. Id 0 returns the prepared list cursor; any other id
		// computes sections, hands them to the adapter and returns null.
		return new CursorLoader(getActivity()) {

			@Override
			public final Object loadInBackground() {
				return loadCursor();
			}

			private Cursor loadCursor() {
				if (loaderId == 0) {
					// Main list query with the current sort, date range, search text, tag, city
					// and the subclass's extra argument.
					return CommonUtils.prepareCursor(getQueryHelper()
							.queryCursor(0, subjectId, subject, -1, sortOrder, startDate,
									endDate, searchQuery, 1, tagId, selectedMunicipality, false, false,
									getExtraQueryArg(), null,
									SuggestionDao.getInstance(GuideBrowserFragment.this.getContext())));
				}
				// loader 1 only computes the sections of the city or municipality grouping
				SparseArray<SectionedCursorAdapter.Section> sections = new SparseArray<>();
				Cursor cursor = null;
				try {
					// Group query. A city area sort orders by the city area header column, any
					// other sort by the municipality header column. Each row is one group and
					// carries its item count in ITEM_NUMBER_OF_SECTION.
					cursor = getQueryHelper()
							.queryCursor(0, subjectId, subject, -1, "cityArea.name"
									.equalsIgnoreCase(sortOrder) ? "cityArea.name_header" : "municipality_header",
									startDate, endDate, searchQuery, 1, tagId, selectedMunicipality, false, false,
									getExtraQueryArg(), null,
									SuggestionDao.getInstance(GuideBrowserFragment.this.getContext()));
					// n counts groups whose name is blank or equals the "none" string; posInList
					// sums the item counts of the groups already read.
					int n = 0;
					int posInList = 0;
					while (cursor != null && cursor.moveToNext()) {
						int count = cursor.getInt(cursor.getColumnIndex("ITEM_NUMBER_OF_SECTION"));
						// A section starts at its row position plus the items of all earlier
						// groups. That is its header's index in a flat list where each group is a
						// header followed by its items. Example: counts 3 and 2 give starts 0
						// (0+0) and 4 (1+3), so the header is at 0, items at 1 to 3, the next
						// header at 4 and its items at 5 and 6.
						SectionedCursorAdapter.Section s = new SectionedCursorAdapter.Section(count,
								cursor.getPosition() + posInList);
						sections.put(cursor.getPosition(), s);
						posInList += count;
						String name = cursor.getString(cursor.getColumnIndex("cityArea.name"
								.equalsIgnoreCase(sortOrder) ? "ZCITYAREA_ZNAME" : "ZA_ZMUNICIPALITY"));
						if (TextUtils2.isBlank(name)
								|| GuideBrowserFragment.this.getString(R.string._none_).equalsIgnoreCase(name)) {
							n++;
						}
					}
					// When every group is unnamed, the list is shown without headers; an empty
					// result also passes this test, with nothing to clear.
					if (n == sections.size()) {
						sections.clear();
					}
				} catch (Exception e) {
					ExceptionReporter.report(e, false);
				} finally {
					// Done in finally, so the adapter receives the sections even after an
					// exception, holding whatever groups were read before it. The cursor is closed
					// here because only the computed sections leave this method.
					if (adapter != null) {
						adapter.setSections(sections);
					}
					CommonUtils.closeCursor(cursor);
				}
				// Loader 1 delivers null; onLoadFinished answers it by restarting loader 0.
				return null;
			}

			// sortButton and displayButton are used here without null checks, so the views must be
			// bound before any loader starts.
			@Override
			public final void onStartLoading() {
				// buttons are enabled again when loading finishes
				sortButton.setEnabled(false);
				displayButton.setEnabled(false);
				setMunicipalityEnabled(false);
				super.onStartLoading();
			}

		};

	}

	/**
	 * Hook passed unchanged to both loader queries; it is null unless a subclass overrides it.
	 */
	protected Object getExtraQueryArg() {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (isActivityGone()) {
			return;
		}

		// A section pass only prepares the adapter; the rows come from the loader 0 run started
		// here, so the sections are in place before the rows arrive.
		if (loader.getId() == 1) {
			getLoaderManager().restartLoader(0, null, this);
			return;
		}

		if (loader.getId() != 0) {
			return;
		}

		// no favorite layout for all favs subject
		if (noFavoritesLayout != null) {
			// 900001 is the id that isDeleteVisible treats as favorites. Its empty-state layout
			// shows for a null or empty result.
			if (subjectId == 900001 && (cursor == null || cursor.getCount() == 0)) {
				noFavoritesLayout.setVisibility(View.VISIBLE);
			}
			else {
				noFavoritesLayout.setVisibility(View.GONE);
			}
		}

		// Headers are enabled only for a city area or municipality sort, the same cases in which
		// reloadData runs loader 1.
		if (cursor != null && recyclerView != null) {
			adapter.setSectionsEnabled(("cityArea.name".equalsIgnoreCase(sortOrder) || "municipality"
					.equalsIgnoreCase(sortOrder)));
			adapter.swapCursor(cursor);
			// Restores, once, a position saved by onPause or saveScrollAndReload; the key is
			// removed so that later reloads keep their own position.
			if (session.getInt(getSelectionKey(), 0) > 0 && cursor.getCount() > 0) {
				recyclerView.setSelection(session.getInt(getSelectionKey(), 0));
				session.remove(getSelectionKey());
			}

			if (!isActivityGone()) {

				sortButton.setEnabled(true);
				displayButton.setEnabled(true);
				setMunicipalityEnabled(true);
			}

			// Empty-result layout: hidden by default, and shown when a subject is known and the
			// adapter has no items.
			if (searchAddPoiLayout != null) {
				searchAddPoiLayout.setVisibility(View.GONE);
				if (subject != null) {
					if (adapter.getItemCount() <= 0) {
						searchAddPoiLayout.setVisibility(View.VISIBLE);
						if (addAPlaceButton != null && noResultView != null) {
							// The add-a-place prompt appears only for subjects that are not
							// events, tours or coupons, outside favorites (900001) and with no tag
							// filter.
							if (!(subject.isEvent() || subject.isTour() || "coupon"
									.equalsIgnoreCase(subject.category)) && subjectId != 900001 && tagId <= 0) {
								addAPlaceButton.setVisibility(View.VISIBLE);
								noResultView.setVisibility(View.VISIBLE);
							}
							else if (addAPlaceButton != null) {
								addAPlaceButton.setVisibility(View.GONE);
								noResultView.setVisibility(View.GONE);
							}
						}

						// The subject's subtitle and slug fill the empty-state text only when both
						// are non-blank and no tag filter is active.
						if (!TextUtils2.isBlank(subject.subtitle) &&
								!TextUtils2.isBlank(subject.slug) &&
								tagId <= 0) {
							noItemSubjectLayout.setVisibility(View.VISIBLE);
							noItemIconText.setText(subject.subtitle);
							noItemSubjectText.setText(subject.slug);
						}

					}
				}
			}

			// For favorites this overrides the block above. The add button shows only when the
			// list has items, and an empty list outside search shows the no-favorites layout and
			// hides the search-add layout.
			if (adapter != null && addNewPoiButton != null && isDeleteVisible()) {
				if (addNewPoiButton != null) {
					addNewPoiButton.setVisibility(adapter.getItemCount() <= 0 ? View.GONE : View.VISIBLE);
				}
				noFavoritesLayout.setVisibility(View.GONE);
				if (adapter.getItemCount() <= 0 && !searchOpen) {
					noFavoritesLayout.setVisibility(View.VISIBLE);
					searchAddPoiLayout.setVisibility(View.GONE);
				}

			}

			// search
			if (firstLoad) {
				// Cleared first, so later deliveries do not apply the search state again;
				// closeSearch(false) resets the panel without an explicit reload.
				firstLoad = false;

				if (searchOpen) {
					openSearch();
				}
				else {
					closeSearch(false);
				}

			}

		}
		else {
			// With no cursor or no list, the buttons are enabled again and the adapter is emptied
			// with headers turned off.
			sortButton.setEnabled(true);
			displayButton.setEnabled(true);
			setMunicipalityEnabled(true);
			adapter.setSectionsEnabled(false);
			adapter.swapCursor((Cursor) null);
		}

	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		if (isActivityGone()) {
			return;
		}
		// The old cursor must not be used after a loader reset, so the adapter drops it here.
		adapter.swapCursor((Cursor) null);
	}

	/**
	 * Reverses openSearch and clears the query. searchOpen becomes false only at the end, so the
	 * setText("") below can reach SearchTextWatcher as a search edit, which stores an empty query
	 * and calls reloadData; resetSearch adds a further explicit reload.
	 */
	protected final void closeSearch(boolean resetSearch) {

		if (searchEditButtonLayout != null) {
			searchEditButtonLayout.setVisibility(View.GONE);
		}

		// A tagId above 0 keeps the tour and overview blocks hidden even when they were loaded.
		tourContainer.setVisibility(tagId <= 0 && tourVisible ? View.VISIBLE : View.GONE);
		overviewLayout.setVisibility(tagId <= 0 && overviewVisible ? View.VISIBLE : View.GONE);

		topBanner.setVisibility(View.VISIBLE);

		// an empty favorite list has no filter layout
		if (subjectId == 900001 && recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
			filterLayout.setVisibility(View.GONE);
		}
		else {
			filterLayout.setVisibility(View.VISIBLE);
		}

		if (cancelSearchButton != null) {
			cancelSearchButton.setVisibility(View.GONE);
		}

		session.remove(getSearchOpenKey());
		searchQuery = "";
		if (searchEditText != null) {
			searchEditText.setText("");
			if (!isHardwareKeyboard) {
				// Skipped with a hardware keyboard; inputMethodManager is set in onCreate.
				inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			}
			searchEditText.clearFocus();
		}

		if (resetSearch) {
			reloadData();
		}
		searchOpen = false;
	}

	/**
	 * Restarts loader 0, or loader 1 first when the list is grouped by city
	 * area or municipality so that the sections are recomputed.
	 */
	protected final void reloadData() {

		if (!"cityArea.name".equalsIgnoreCase(sortOrder)
				&& !"municipality".equalsIgnoreCase(sortOrder)) {
			if (adapter != null) {
				// Headers are switched off before an ungrouped load so the previous grouping is
				// not drawn over the new rows.
				adapter.setSectionsEnabled(false);
			}
			getLoaderManager().restartLoader(0, null, this);
		} else {
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	/*
	 * Query compulsory sorting and filters
	 */
	public final void applyFilter(String sortColumn, Date startDate,
								  Date endDate, String label, boolean ascendingOrder) {

		this.sortOrder = sortColumn;
		this.ascendingOrder = ascendingOrder;
		this.startDate = startDate;
		this.endDate = endDate;

		// The loaders restart before the new values are saved. The option keys include subjectId,
		// so each subject keeps its own sort.
		reloadData();

		session.putString(getOptionsKey(), sortColumn);
		session.putBoolean(getCompOptionsKey(), ascendingOrder);
		// only for values that can be represented by date
		if (startDate != null && endDate != null) {
			// When either date is null, the previously saved range stays in the session.
			session.putLong(getStartDateKey(), startDate.getTime());
			session.putLong(getEndDateKey(), endDate.getTime());
		}

		if (sortButtonText != null) {
			if (subject != null && subject.isEvent()) {
				// Event subjects show the formatted start date, so startDate must not be null for
				// them; other subjects show the label passed in.
				sortButtonText.setText(getDateFormat().format(startDate));
			} else {
				sortButtonText.setText(label);
			}
			sortButtonText.requestLayout();
			sortButtonText.invalidate();
		}
	}

	@Override
	public void onClick(View button) {

		if (null == button) {
			return;
		}

		// Every handler runs inside this try, so a failure in one is reported and the click simply
		// ends.
		try {

			switch (button.getId()) {

				case R.id.upgradeBtn: {
					Context c = getContext();
					// init is called before appName is read, as in every key builder below.
					AppSettings2.init(c);
					((BaseMtripActivity) getActivity()).startUpgrade(AppSettings2.valueOrEmpty(AppSettings2.appName, c), true);
					break;
				}

				case R.id.searchBtn: {

					openSearch();

					break;
				}
				case R.id.cancelSearchBtn: {
					closeSearch(true);
					break;
				}
				case R.id.cleanITV:
					// Clearing the text goes through SearchTextWatcher, which reloads with an
					// empty query while search is open.
					searchEditText.setText("");
					break;
				case R.id.loadFavoriteBtn: {
					SaveLoadDialog.showSaveLoadDialog(getChildFragmentManager());
					break;
				}
				case R.id.searchAddPoiInListLL:
				case R.id.addAPlaceBtn: {
					onAddPlaceClick();
					break;
				}
				case R.id.sortBtn: {
					if (subject != null && subject.isEvent()) {
						// Event subjects open the schedule at the current start date, so startDate
						// must be set. Other subjects open the subject picker, which is told
						// whether this is a near-accommodation or on-my-way list.
						ActivityNavigator.showScheduleFragment(true, startDate.getTime(), getChildFragmentManager());
					} else {
						SubjectListDialog.showSubjectPicker(getChildFragmentManager(),
								subjectId, this instanceof NearAccomodationListFragment, this instanceof OnMyWayListFragment);
					}

					break;
				}
				case R.id.displayBtnLL:
					// Favorites open the user subject dialog, multi-day subjects open the tag
					// filter, and all other subjects open the tag list filtered by the selected
					// city.
					if (subjectId == 900001) {
						UserSubjectDialog.showDialog(getChildFragmentManager());
					}
					else if (subject != null && subject.isMultiDay()) {
						TagFilterFragment.show(getChildFragmentManager(), subjectId, false, tagId);
					}
					else {
						TagListFragment.show(subjectId, selectedMunicipality,
								this instanceof NearAccomodationListFragment, this instanceof OnMyWayListFragment, getChildFragmentManager());
					}
					break;
				case R.id.municipalityBtnLL:
					CityListDialog.showCityPicker(subjectId, getChildFragmentManager());
					break;


				default:// nothing
					break;
			}

		} catch (Exception gen) {
			ExceptionReporter.report(gen, false);
		}
	}

	public void readArguments() {

		// Reads its inputs from the location cache, the session and the arguments; LoadDataTask
		// calls it before any query runs.
		userLocation = LocationCache.getInstance().getLocation();

		getClass().getName();

		if (isSearchEnabled()) {
			currentDate = Calendar.getInstance().getTime();
		}
		useMetricUnits = MapManager.get(getContext()).connected;
		isHardwareKeyboard = session.hardwareKeyboard;

		// Where the ids come from depends on the subclass. GuideBrowserBackListFragment takes
		// subject and tag from its arguments. TourListFragment takes subject and poi from its
		// arguments and the tag from the session. All others read subject, poi and tag from the
		// session.
		if (this instanceof GuideBrowserBackListFragment) {
			Bundle arguments = getArguments();
			subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1");
			tagId = arguments.getInt("TAG_MTRIP_1");
		}
		else if (this instanceof TourListFragment) {
			Bundle arguments = getArguments();
			subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1");
			poiId = arguments.getInt("ID_M_POI_KEY");
			tagId = session.getInt(getTagKey(), 0);
		} else {
			// poiId cannot be passed in arguments, users may navigate to existing lists
			poiId = session.getInt(getPoiIdKey(), 0);
			subjectId = session.getInt(getCurrentSubjectKey(), 0);
			tagId = session.getInt(getTagKey(), 0);
		}

		// The saved query is read here and then blanked under the same key below, so it is
		// restored only once.
		searchQuery = session.getString(getMessageKey(), "");

		searchOpen = session.getBoolean(getSearchOpenKey(), false);
		// getMunicipalityKey includes subjectId, so it has to be built after subjectId is set
		// above.
		selectedMunicipality = session.getString(getMunicipalityKey(), "");
		session.putString(getMessageKey(), "");
		subject = Subject.loadSubjectInfo(SuggestionDao.getInstance(getContext()), subjectId);
		// For ids at or below zero, the subject's isFeatured comes from isFavoriteDefault.
		if (subjectId <= 0) {
			subject.isFeatured = isFavoriteDefault();
		}

		favoritesMode = subjectId == 900001;
	}

	@Override
	public final boolean onDeleteClick(int poiPk) {

		// Removes the poi from favorites and reloads the list; always returns false.
		Poi.clearFavorite(SuggestionDao.getInstance(getContext()), poiPk);

		reloadData();

		return false;
	}

	@Override
	public final boolean isFavoriteHidden() {
		return expandedMode;
	}

	@Override
	public final boolean isDeleteVisible() {
		return subjectId == 900001;
	}

	@Override
	public final boolean isItemHighlighted(int poiId) {

		// Memoised in availabilityCache; the first call for each poi queries OperationHours at
		// currentDate.
		if (availabilityCache.indexOfKey(poiId) >= 0) {
			return availabilityCache.get(poiId);
		}

		boolean availability = OperationHours
				.isOpenAt(currentDate, SuggestionDao.getInstance(getContext()), poiId, this);
		availabilityCache.put(poiId, availability);

		return availability;
	}

	@Override
	public final void onItemClick(int item, int mode) {
		// In expanded favorites a click only redraws the rows; otherwise the subclass handles it
		// with the current sort.
		if (subjectId == 900001 && expandedMode) {
			adapter.notifyDataSetChanged();
		}
		else {
			refreshItems(item, mode, sortOrder);
		}
	}

	@Override
	public final boolean isRatingEnabled() {
		return subject != null && subject.isPublic;
	}

	private void saveScrollAndReload() {
		// Unlike onPause, this stores the position even when it is 0, so the reloaded list returns
		// to where it was.
		session.putInt(getSelectionKey(), recyclerView
				.getFirstVisiblePosition());
		reloadData();
	}

	@Override
	public final void onAddButtonClick(AddRemoveButtonTextView button, int poiPk,
									   boolean addToTrip, int poiIdMtrip) {

		// Accommodation subjects and accommodation modes ask for dates and never add directly; in
		// multi-select mode every category is also selected again.
		if ((subject != null && "accommodation"
				.equalsIgnoreCase(subject.category)) || browseMode == ScreenOrigin.ACCOMODATION_GENIUS || browseMode == ScreenOrigin.ACCOMODATION) {
			DateSelectionDialog.showDialog(getChildFragmentManager(), poiPk);
			if (isMultiSelect()) {
				clearCategorySelection();
			}
			return;
		}

		// Only the two add-to-trip modes act past this point.
		switch (browseMode) {
			case ADD_TO_MY_TRIP:
			case ADD_TO_MY_TRIP_FROM_FAVORITE: {
				SuggestionDao database = SuggestionDao.getInstance(getContext());
				button.setChecked(true);
				if (addToTrip) {
					// With addToTrip the click toggles: an existing visit at this day, period and
					// trip is removed, otherwise one is inserted. Both the day and the period must
					// be 0 or more.
					if (dayOffset >= 0 && periodIndex >= 0) {

						if (TripVisitDao.hasVisitAt(database, poiPk, dayOffset, periodIndex,
								travelerCount)) {
							if (TripVisitDao.removeVisit(poiPk, dayOffset, periodIndex, true,
									true, travelerCount, true, true, database)) {
								button.setChecked(true);
								saveScrollAndReload();
							}
						} else {

							Poi poi = new Poi(poiPk, poiIdMtrip);
							Calendar currentPeriodDay = Calendar
									.getInstance(TimeZone.getTimeZone("GMT"));
							currentPeriodDay.setTimeInMillis(Trip
									.getCurrent(database).startDate);

							int dayOffset = this.dayOffset;

							// The target date is the trip start in GMT for day offsets 0 and 1,
							// and later days add dayOffset-1 days. For dayOffset 3 the date is the
							// trip start plus 2 days.
							if (dayOffset >= 2) {
								currentPeriodDay.add(Calendar.DATE, dayOffset - 1);
							}
							// Opening check for that day and this period; when it fails, the user
							// is asked to confirm instead.
							if (poi.isAllowedInPeriod(currentPeriodDay.getTime(),
									database, TimeSlot.valueOf(this.periodIndex))) {
								if (TripVisitDao.insertVisitAtBestPosition(poiPk, this.dayOffset,
										this.periodIndex, travelerCount, database)) {
									button.setChecked(false);
								}
								// Some periods end the selection after one insert: in multi-select
								// mode the categories are selected again, and the journal main
								// screen opens without a reload.
								if (PeriodTypeQueries.isCloseAfterSelection(database, periodIndex)) {
									if (isMultiSelect()) {
										clearCategorySelection();
									}
									// back to main view for Add and Add & Map modes
									ActivityNavigator.openJournalMain(getActivity());
									return;

								}
								saveScrollAndReload();

							} else {
								// The poi pk is passed to the dialog as text; logError, on this
								// message id, parses it back and inserts the visit at dayOffset
								// and periodIndex.
								ActivityNavigator.showLoadingDialog(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
										getString(R.string.Cancel),
										getString(R.string.Add_to_the_trip),
										getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
										String.valueOf(poiPk),
										getChildFragmentManager());
							}
						}
					}
				} else {

					// Without addToTrip there is no toggle and no day or period guard; only the
					// day-level isAllowed check is made before inserting.
					Poi poi = new Poi(poiPk, poiIdMtrip);
					Calendar currentPeriodDay = Calendar
							.getInstance(TimeZone.getTimeZone("GMT"));
					currentPeriodDay.setTimeInMillis(Trip
							.getCurrent(database).startDate);

					int dayOffset = this.dayOffset;
					if (dayOffset >= 2) {
						currentPeriodDay.add(Calendar.DATE, dayOffset - 1);
					}
					if (poi.isAllowed(currentPeriodDay.getTime(),
							database)) {
						if (TripVisitDao.insertVisitAtBestPosition(poiPk, this.dayOffset,
								this.periodIndex, travelerCount, database)) {
							button.setChecked(false);
							// Here the early exit to the journal applies only after a successful
							// insert.
							if (PeriodTypeQueries.isCloseAfterSelection(database, periodIndex)) {
								if (isMultiSelect()) {
									clearCategorySelection();
								}
								// back to main view for Add and Add & Map modes
								ActivityNavigator.openJournalMain(getActivity());
								return;

							}

							saveScrollAndReload();
						}
					} else {
						ActivityNavigator.showLoadingDialog(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
								getString(R.string.Cancel), getString(R.string.Add_to_the_trip),
								getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
								String.valueOf(poiPk),
								getChildFragmentManager());
					}
				}

				// Redraws the button after its checked state changed; this is skipped when the
				// screen was left for the journal.
				button.invalidate();
				break;
			}
			default:
				break;
		}

	}

	@Override
	public final ScreenOrigin getDisplayType() {
		return browseMode;
	}

	protected final void clearCategorySelection() {
		// Runs in the background and sets ZISSELECTED to 1 on every zcategory row that is not
		// already 1, so all categories end up selected.
		AsyncRunner.execute(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				return selectAllCategories();
			}

			private Void selectAllCategories() {
				try {
					DatabaseAccess db = SuggestionDao.getInstance(GuideBrowserFragment.this.getContext());
					try {
						ContentValues cats = new ContentValues();
						cats.put("ZISSELECTED", Integer.valueOf(1));
						db.update("zcategory", "   ZISSELECTED!=1", cats);
					} catch (Exception e) {
						ExceptionReporter.report(e, false);
					}
				} catch (Exception e) {
					ExceptionReporter.report(e, false);
				}
				return null;
			}
		});
	}


	@Override
	public final void logInfo(int messageId, String logMessage, Object payload) {
		if (isActivityGone()) {
			return;
		}
		// Every message except the provider-owner question is forwarded to the activity; that one
		// opens the provider-owner dialog for this subject.
		if (messageId != R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			((BaseMtripActivity) getActivity()).logInfo(messageId, logMessage, payload);
			return;
		}
		ActivityNavigator.showProviderOwnerDialog(subjectId, false, getChildFragmentManager(),
				(BaseMtripActivity) getActivity());
	}

	@Override
	public void logError(int messageId, String logMessage, Object payload) {

		if (isActivityGone()) {
			return;
		}
		if (messageId != R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			// For the closed-poi confirmation, logMessage carries the poi pk as text (see
			// onAddButtonClick). A blank value skips the insert but still reloads.
			if (messageId == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__) {
				if (!TextUtils2.isBlank(logMessage)) {
					TripVisitDao.insertVisitAtBestPosition(Integer.valueOf(logMessage).intValue(), dayOffset, periodIndex, travelerCount,
							SuggestionDao.getInstance(getContext()));
				}
				reloadData();
			}
			else {
				((BaseMtripActivity) getActivity()).logError(messageId, logMessage, payload);
			}
		}
		else {
			// The provider-owner message opens a web page in a child fragment instead of being
			// forwarded.
			ActivityNavigator.showWebFragmentPlain("",
					"https://www.provider.example/ajoutpoi/", false, getChildFragmentManager());
		}
	}

	@Override
	public final void onProgress(int percent) {
		if (isActivityGone()) {
			return;
		}
		((BaseMtripActivity) getActivity()).onProgress(percent);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {


		super.onActivityResult(requestCode, resultCode, resultIntent);

		// 303 is the request code this class passes to requestData.
		if (requestCode == 303) {
			refreshLocationSort();
		}
	}

	/**
	 * Asks for the location with request code 303, passing whether the list is sorted by distance.
	 * Results for 303 come back through onActivityResult, onRequestPermissionsResult and
	 * onLocationFound.
	 */
	final void refreshLocationSort() {
		requestData(303,
				"distance".equalsIgnoreCase(sortOrder), false);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The same 303 follow-up as in onActivityResult, run after a permission answer.
		if (requestCode == 303) {
			refreshLocationSort();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up once here; closeSearch relies on inputMethodManager being set.
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		lightGreyColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);
		poiNameColor = ContextCompat.getColor(getContext(), R.color.poiNameColor);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		noResultView = null;
		addAPlaceButton = null;
		noItemSubjectLayout = null;
		noItemSubjectText = null;
		noItemIconText = null;
		cancelSearchButton = null;
		overviewLayout = null;
		tourContainer = null;
		dateFormat = null;
		sortButtonText = null;
		subjectIcon = null;
		currentDate = null;
		// Both loaders are destroyed before the adapter and the list are released.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(0);
		noFavoritesLayout = null;
		if (adapter != null) {
			adapter = null;
		}
		userLocation = null;
		if (recyclerView != null) {
			recyclerView.reset();
			recyclerView = null;
		}
		sortOrder = null;
		searchEditText = null;
		addNewPoiButton = null;
		sortButton = null;
		searchQuery = null;
		selectedMunicipality = null;
		startDate = null;
		endDate = null;
		inflater = null;
		if (filterLayout != null) {
			filterLayout.removeAllViews();
			filterLayout = null;
		}
		topBanner = null;
		displayButton = null;
		municipalityButton = null;
		mapButton = null;
		searchAddPoiLayout = null;
		if (availabilityCache != null) {
			availabilityCache.clear();
			availabilityCache = null;
		}
		inputMethodManager = null;
		layoutManager = null;
		subject = null;
		municipalityButtonText = null;
		browseMode = null;
		displayButtonText = null;
		displayButtonIcon = null;
		searchEditButtonLayout = null;
		if (sectionLabels != null) {
			sectionLabels.clear();
			sectionLabels = null;
		}
		// Location updates are removed while locationCallback is still set, because the same
		// reference is needed to unregister it.
		LocationUtils.removeLocationUpdates(locationCallback, this);
		locationCallback = null;
		refreshReceiver = null;
		if (imageHelper != null) {
			imageHelper.clear();
			imageHelper = null;
		}
	}

	@Override
	public final void onLocationFound(int requestCode, Location location) {
		super.onLocationFound(requestCode, location);
		// Only request 303 updates the list and then starts the continuous updates into
		// locationCallback.
		if (requestCode == 303) {
			onLocationUpdate(-1, requestCode, location);
			LocationUtils.requestLocationWithSettings(false, locationCallback, null, getContext());
		}
	}

	@Override
	public void onLocationUpdate(int requestCode, int action, Location location) {
		// Ignored while search is open. A distance sort needs a new query; other sorts only redraw
		// the rows, so their distance text is recomputed from userLocation.
		if (!searchOpen && LocationUtils.isLocationChangeSignificant(userLocation, location, this)) {
			userLocation = location;
			if ("distance".equalsIgnoreCase(sortOrder)) {
				reloadData();
				return;
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onDateSelected(String type, Date start, Date end, boolean sortOrder) {

		// Blank types are ignored entirely.
		if (TextUtils2.isBlank(type)) {
			return;
		}

		if ("distance".equalsIgnoreCase(type)) {

			userLocation = LocationCache.getInstance().getLocation();
			requestData(303, true, false, true);
		}

		// A new sort starts at the top, so the saved scroll position is dropped.
		session.remove(getSelectionKey());
		this.sortOrder = type;
		this.ascendingOrder = sortOrder;
		startDate = start;
		endDate = end;

		reloadData();

		session.putString(getOptionsKey(), this.sortOrder);
		session.putBoolean(getCompOptionsKey(), ascendingOrder);
		// only for values that can be represented by date
		if (start != null && end != null) {
			session.putLong(getStartDateKey(), start.getTime());
			session.putLong(getEndDateKey(), end.getTime());
		}

		if (sortButtonText == null) {
			return;
		}

		if (subject != null && subject.isEvent() && start != null) {
			sortButtonText.setText(getDateFormat().format(start));
			sortButtonText.requestLayout();
			sortButtonText.invalidate();

		} else {
			// For other subjects, the label text for the sort type is loaded asynchronously into
			// the button.
			ViewUtils.loadTextAsync((BaseMtripActivity) getActivity(), this.sortOrder, sortButtonText);
		}
	}

	private String getCompOptionsKey() {
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "optComp_new2_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	private DateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		return dateFormat;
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
	public final String getSelectedSubjectType() {
		return sortOrder;
	}

	/**
	 * The start is the first millisecond of the given day. For non-schedule subjects the end moves
	 * to the last day of that month, and in a 30-day month that is day 30 at 23:59:59.999.
	 * Schedule subjects end on the same day.
	 */
	@Override
	public final void onDateSelected(long time, boolean ascendingOrder) {

		if (isActivityGone()) {
			return;
		}
		Calendar calendar;

		session.remove(getSelectionKey());

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
		startDate = calendar.getTime();

		// Reset to the selected instant, because computing the start overwrote the time fields.
		calendar.setTimeInMillis(time);
		if (subject == null || !subject.isEvent()) {
			calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
		}
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
		endDate = calendar.getTime();

		reloadData();

		if (startDate != null && endDate != null) {
			session.putLong(getStartDateKey(), startDate.getTime());
			session.putLong(getEndDateKey(), endDate.getTime());
		}

		if (sortButtonText == null) {
			return;
		}

		// Event subjects show the start date; others show the label for sortOrder, and a blank
		// sortOrder leaves the label as it was.
		if (subject != null && subject.isEvent() && startDate != null) {
			sortButtonText.setText(getDateFormat().format(startDate));
			sortButtonText.requestLayout();
			sortButtonText.invalidate();
		} else if (!TextUtils2.isBlank(sortOrder)) {
			ViewUtils.loadTextAsync((BaseMtripActivity) getActivity(), sortOrder, sortButtonText);
		}

	}

	@Override
	public final void onCategorySelected(int lastPoiId, int poiIdMtrip, boolean overView) {
		// Opens the nearby-poi screen for the given poi ids; overView is not used.
		ActivityNavigator.showNearbyPoiFragment(-1, lastPoiId,
				poiIdMtrip, -1, false, getChildFragmentManager());
	}

	@Override
	public final void refresh() {
		reloadData();
	}

	@Override
	public final void onSubjectsChanged() {
		reloadData();
		// Also runs FilterAvailableTask in the background after the reload is started.
		AsyncRunner.execute(new FilterAvailableTask(this));
	}

	@Override
	public void toggleCategorySelected(int categoryId) {
		CategoryQueries.markSubjectAsSelectedOrUnselected(categoryId, SuggestionDao.getInstance(getContext()));
	}

	@Override
	public final void onCityPicked(String municipality) {
		// Saved per subject, since the municipality key includes subjectId.
		session.putString(getMunicipalityKey(), municipality);

		selectedMunicipality = municipality;

		reloadData();

		if (municipalityButtonText != null) {
			// Label: a blank value means all cities, the "none" value is shown as Others, and any
			// other name is shown as is.
			municipalityButtonText
					.setText(TextUtils2.isBlank(municipality) ? getString(R.string.All_cities)
							: getString(R.string._none_).equalsIgnoreCase(municipality) ? getString(R.string.Others)
							: municipality);
		}
		String cityName = selectedMunicipality;
		// The name is captured now, so the background task works with this pick.
		AsyncRunner.execute(new LoadStateTask(this, cityName));
	}

	@Override
	public final String getSelectedCity() {
		return selectedMunicipality;
	}

	@Override
	public final void onPlaceSaved(int categoryId, boolean isSelected) {
		reloadData();
	}

	@Override
	public final void onValueChanged(int objectId, int id) {

		// Only object id 899 is handled. Id 12111111 needs login and network before sync 14, and
		// 12111112 needs only login before sync 12. Without login, the login dialog opens with tag
		// 54 and button id 89 or 99, and onSelection starts the matching sync after login.
		if (objectId != 899) {
			return;
		}
		switch (id) {
			case 12111111:

				if (!AppSettings.hasLoginData(getContext())) {
					LoginSelectionDialog.open(54, 89, getChildFragmentManager());
					return;
				}

				if (!ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
					return;
				}
				SyncLauncher.startSync(getContext(), 14);
				break;
			case 12111112:
				if (!AppSettings.hasLoginData(getContext())) {
					LoginSelectionDialog.open(54, 99, getChildFragmentManager());
					return;
				}
				SyncLauncher.startSync(getContext(), 12);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onSelection(int dialogTag, int btnId) {
		// Tags 53 and 54 log a sign-up event. A sync then starts only when login data now exists:
		// button 89 runs sync 14 and button 99 runs sync 12.
		if (dialogTag == 53 || dialogTag == 54) {
			AnalyticsHelper.logEvent(getContext(), "sign_up", new BundleBuilder()
					.putString("method", "email").bundle);
		}
		Context c = getContext();
		if (!AppSettings.hasLoginData(c)) {
			return;
		}

		if (btnId == 89) {
			SyncLauncher.startSync(c, 14);
		}
		else if (btnId == 99) {
			SyncLauncher.startSync(c, 12);
		}
	}

	final void updateButtonColors(boolean highlighted) {
		// highlighted comes from filter availability in LoadDataTask step 6: green when true, dark
		// gray otherwise. Nothing happens once the views are released.
		if (displayButtonText != null && displayButtonIcon != null && !isActivityGone()) {
			if (highlighted) {
				ColorStateList colors = ContextCompat.getColorStateList(getContext(),
						R.drawable._txt_icon_green_color);
				displayButtonText.setTextColor(colors);
				displayButtonIcon.setTextColor(colors);
				return;
			}
			ColorStateList colors = ContextCompat.getColorStateList(getContext(),
					R.drawable._txt_icon_dark_gray_color);
			displayButtonText.setTextColor(colors);
			displayButtonIcon.setTextColor(colors);
		}
	}

	boolean isFilterAvailable(DatabaseAccess dac) {
		// TourListFragment checks the tags of its poi, multi-day subjects check the subject's
		// tags, and other subjects check whether their kind is fully selected in the guide. Each
		// branch answers true when not everything is selected, and a null subject gives false.
		if (this instanceof TourListFragment) {
			return !TourQueries.isAllTagsSelected(-1, false, poiId, dac);
		} else if (subject != null && subject.isMultiDay()) {
			return !TourQueries.isAllTagsSelected(subjectId, this instanceof PassTourListFragment, -1, dac);
		}
		else {
			return subject != null && !CategoryQueries.isSubjectFullySelectedInGuide(subject.kind, dac);
		}

	}

	protected final void bindViews() {
		getClass().getName();

		// getView must be non-null, so this can run only after onCreateView.
		View view = getView();

		overviewLayout = view.findViewById(R.id.overViewSubjectLL);
		tourContainer = view.findViewById(R.id.tour_container_id);
		tourContainer.setVisibility(View.GONE);
		overviewLayout.setVisibility(View.GONE);

		addNewPoiButton = view.findViewById(R.id.addNewPoiBtn);
		addNewPoiButton.setVisibility(View.GONE);

		recyclerView = (StickyListHeadersRecyclerGridView) view
				.findViewById(R.id.recyclerViewList);
		recyclerView.setBackgroundColor(ContextCompat
				.getColor(getContext(), R.color.light_light_gray));
		recyclerView.setHasFixedSize(false);

		// The column count comes from browseMode, which initBrowseMode must already have set.
		int mColumnCount = getColumnCount();

		layoutManager = new StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL);
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(null);


		mapButton = view.findViewById(R.id.mapBtn);

		// The adapter is created once per fragment instance and reused if the views are bound
		// again.
		if (adapter == null) {
			adapter = createAdapter();
		}

		// The pinned header decoration goes in at index 0 and the spacing decoration at index 1 of
		// the decoration list.
		recyclerView.addItemDecoration(new PinnedHeaderDecoration(adapter), 0);
		recyclerView.addItemDecoration(
				new GridSpacingDecoration(
						(int) getResources().getDimension(R.dimen.md_default_margin_in_card), adapter), 1);

		// The filter, empty-state and add views start hidden; LoadDataTask's progress steps and
		// onLoadFinished decide when to show them.
		noFavoritesLayout = (ViewGroup) view.findViewById(R.id.noFavLL);
		if (noFavoritesLayout != null) {
			noFavoritesLayout.setVisibility(View.GONE);
		}

		searchEditText = (EditText) view.findViewById(R.id.searchEditText);
		cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);

		municipalityButton = view.findViewById(R.id.municipalityBtnLL);
		municipalityButtonText = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);
		if (municipalityButton != null) {
			municipalityButton.setVisibility(View.GONE);
		}
		displayButton = view.findViewById(R.id.displayBtnLL);
		displayButtonText = (TextView) view.findViewById(R.id.textDisplayBtnTV);
		displayButtonIcon = (TextView) view.findViewById(R.id.iconDisplayITV);
		displayButton.setOnClickListener(this);
		sortButton = view.findViewById(R.id.sortBtn);
		sortButton.setOnClickListener(this);
		filterLayout = (ViewGroup) view.findViewById(R.id.filterLL);
		filterLayout.setVisibility(View.GONE);


		topBanner = view.findViewById(R.id.TopBanner);

		noItemSubjectLayout = view.findViewById(R.id.noItemSubjectLL);
		addAPlaceButton = view.findViewById(R.id.addAPlaceBtn);
		noItemSubjectText = (TextView) view.findViewById(R.id.noItemSubjectTV);
		noItemIconText = (TextView) view.findViewById(R.id.noItemItemIconIV);
		noResultView = view.findViewById(R.id.noResultFoundTV);

		searchAddPoiLayout = view.findViewById(R.id.searchAddPoiInListLL);
		View searchBtn = view.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		searchEditButtonLayout = view.findViewById(R.id.searchEditBtnLL);

		view.findViewById(R.id.cancelSearchBtn).setOnClickListener(this);

		searchAddPoiLayout.setVisibility(View.GONE);
		searchAddPoiLayout.setOnClickListener(this);

		if (addAPlaceButton != null) {
			addAPlaceButton.setOnClickListener(this);
		}

	}

	protected final void updateButtonsVisibility(Object[] args) {

		// args comes from LoadDataTask step 6. [1] is the subject's isFeatured flag for the sort
		// button, [2] is hasCategories for the display button, and [3] is filter availability for
		// its colour. Anything that is not Boolean true counts as false.
		if (null == sortButton) {
			return;
		}

		if ((args[1] instanceof Boolean) && (Boolean) args[1]) {
			sortButton.setVisibility(View.VISIBLE);
		} else {
			sortButton.setVisibility(View.GONE);
		}

		if (null == displayButton) {
			return;
		}

		if ((args[2] instanceof Boolean) && ((Boolean) args[2])) {
			displayButton.setVisibility(View.VISIBLE);
			updateButtonColors((args[3] instanceof Boolean) ? ((Boolean) args[3]).booleanValue() : false);
		} else {
			displayButton.setVisibility(View.GONE);
		}
	}

	protected void setupBackButton() {

		View view = getView();
		if (view == null) {
			return;
		}

		View backBtn = view.findViewById(R.id.backBtn);
		// The back button's behaviour is delegated to ActionClickListener.
		backBtn.setOnClickListener(new ActionClickListener(this));
	}

	protected boolean isGuideMode() {
		return browseMode == ScreenOrigin.GUIDE;
	}

	protected int getColumnCount() {
		// Guide mode uses the device's grid column count; every other mode uses a single column.
		return browseMode == ScreenOrigin.GUIDE ? ViewUtils
				.getGridColumnCount(getContext()) : 1;
	}

	protected final void initImageHelper(DatabaseAccess database) {
		// Each call replaces imageHelper; it is called from the adapter constructor and again from
		// LoadDataTask.
		imageHelper = new PriceHelper(getContext());
		showPhotos = MapManager.get(database.context).showLabels;
	}

	protected boolean hasCategories() {
		// A tag-filtered list of a subject that is not multi-day offers no categories. Favorites
		// ask Subject.hasMultipleFavorites; other subjects ask whether the subject has several
		// tags.
		if (tagId > 0 && subject != null && !subject.isMultiDay()) {
			return false;
		}
		if (isDeleteVisible()) {
			return Subject.hasMultipleFavorites(SuggestionDao.getInstance(getContext()));
		}
		return CategoryQueries.hasMultipleTagsForSelectedSubject(SuggestionDao.getInstance(getContext()), subjectId);

	}

	public final LayoutInflater getInflater() {
		// Created lazily from the activity's system service and cleared in onDestroy.
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}

	@Deprecated
	protected void saveSearchState(boolean save) {
		// Saving writes the subject, the open flag and the query; otherwise those keys are removed
		// together with the category and tag keys.
		if (save) {
			session.putInt(getCurrentSubjectKey(), subjectId);
			session.putBoolean(getSearchOpenKey(), searchOpen);
			session.putString(getMessageKey(), searchQuery);
			return;
		}
		session.removeKeys(getSearchOpenKey(), getMessageKey(), getCategoryKey(), getCurrentSubjectKey(), getTagKey());
	}

	/*
	 * Preference keys
	 */

	@Override
	public String getCurrentSubjectKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		// Keys without subjectId, like this one, are shared by all subjects of the same class.
		return "KY_CURRENT_SUBJECT_" + className + "_" + AppSettings2.appName;
	}

	public String getSearchOpenKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "is_search_open_" + className + "_" + AppSettings2.appName;
	}

	public String getMessageKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "mess_" + className + "_" + AppSettings2.appName;
	}

	public String getStartDateKey() {
		// Keys that include subjectId keep a separate value per subject. For example, a subclass
		// named X with subjectId 7 stores its start date under optComp_new_startdate_X_7_ followed
		// by the app name.
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "optComp_new_startdate_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	public String getEndDateKey() {
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "optComp_new_enddate_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	public String getOptionsKey() {
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "optComp_new_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	@Override
	public String getCategoryKey() {
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "current_category_key_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	public String getSelectionKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "current_selection_" + className + "_" + AppSettings2.appName;
	}

	public String getPoiIdKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "id_poi_key_of_br_" + className + "_" + AppSettings2.appName;
	}

	@Override
	public String getPositionKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "CURRENT_POSITION_POI_" + className + "_" + AppSettings2.appName;
	}

	public String getTagKey() {
		String className = getClassName();
		AppSettings2.init(getContext());
		return "KY_KEY_TAG_" + className + "_" + AppSettings2.appName;
	}

	@Override
	public String getMunicipalityKey() {
		String className = getClassName();
		int id = subjectId;
		AppSettings2.init(getContext());
		return "current_municipality_key_" + className + "_" + id + "_" + AppSettings2.appName;
	}

	// attaches the search listeners once, after the views are bound
	void attachSearchListeners() {
		if (!listenersAttached) {
			listenersAttached = true;
			// The saved query is appended before the watcher is added, so restoring it does not
			// trigger a search reload.
			searchEditText.append(TextUtils2.emptyIfNull(searchQuery));
			// The clear button may be absent from the layout; the watcher receives whatever was
			// found.
			View clearButton = getView().findViewById(R.id.cleanITV);
			if (clearButton != null) {
				clearButton.setOnClickListener(this);
			}
			searchEditText.addTextChangedListener(new SearchTextWatcher(this, clearButton));
		}
	}

	/**
	 * Forwards to the activity's back handling.
	 */
	void navigateBack() {
		((BaseMtripActivity) getActivity()).onBackPressed();
	}

	@Override
	public boolean isHighlightEnabled() {
		return true;
	}

	protected boolean isSearchEnabled() {
		return true;
	}

	protected boolean isMultiSelect() {
		return false;
	}

	@Override
	public final void onPlaceDeleted() {
	}

	/**
	 * Subclass hooks. createAdapter is called once from bindViews, and refreshItems handles item
	 * clicks. setupAddButton and setupMapButton are called in LoadDataTask step 2. getQueryHelper
	 * supplies both loader queries, and onAddPlaceClick handles both add-place buttons.
	 */
	abstract SectionedCursorAdapter createAdapter();

	protected boolean isFavoriteDefault() {
		return false;
	}

	abstract void refreshItems(int item, int mode, String sortOrder);

	abstract void setupAddButton(View addButton);

	abstract void setupMapButton(View mapButton);

	public abstract CursorSource getQueryHelper();

	public abstract void onAddPlaceClick();

	/*
	 * Main cursor recycler adapter
	 */
	protected class GuideListAdapter extends SectionedCursorAdapter<RecyclerView.ViewHolder> {

		/**
		 * Column indexes cached by bindColumns for the current cursor: -1 when a column is
		 * missing, and 0 before any cursor has arrived.
		 */
		protected int priceCategoryColumn;
		protected int votesColumn;
		protected int hasYelpColumn;
		protected int bookingIdColumn;
		protected int idColumn;
		protected int pictureColumn;
		protected int nameColumn;
		protected int ratingColumn;
		protected int categoryNameColumn;
		protected int categoryTranslationColumn;
		protected int distanceColumn;
		protected int latitudeColumn;
		protected int longitudeColumn;
		protected int priceRangeColumn;
		protected int usedInTripColumn;
		protected int usedInDayPeriodColumn;
		protected int cityAreaColumn;
		protected int subjectIdColumn;
		protected int typeColumn;
		protected int idMtripColumn;
		protected int pictureIdColumn;
		protected int favoriteColumn;
		protected int municipalityColumn;
		protected int featuredColumn;
		protected int symbolColumn;
		protected int showPictureColumn;

		public GuideListAdapter(int columns) {
			super(null, columns);
			// With null this returns at once and leaves every index at 0; the real indexes are
			// read in swapCursor.
			bindColumns(null);
			initImageHelper(SuggestionDao.getInstance(GuideBrowserFragment.this.getContext()));
		}

		// pre-fetch column indexes of the cursor
		private void bindColumns(Cursor newCursor) {

			if (newCursor == null) {
				return;
			}
			idColumn = newCursor.getColumnIndex("_id");
			municipalityColumn = newCursor
					.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureColumn = newCursor
					.getColumnIndex("ZA_ZPICTURE");
			nameColumn = newCursor.getColumnIndex("ZA_ZNAME");
			ratingColumn = newCursor.getColumnIndex("ZA_ZRATING");
			categoryNameColumn = newCursor.getColumnIndex("ZCATEGORY_ZNAME");

			distanceColumn = newCursor
					.getColumnIndex("ZA_ZDISTANCE");
			latitudeColumn = newCursor
					.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = newCursor
					.getColumnIndex("ZA_ZLONGITUDE");
			priceRangeColumn = newCursor
					.getColumnIndex("ZA_ZPRICERANGE");

			usedInTripColumn = newCursor
					.getColumnIndex("ZA_ZUSEDINTRIP");

			cityAreaColumn = newCursor
					.getColumnIndex("ZCITYAREA_ZNAME");

			subjectIdColumn = newCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
			typeColumn = newCursor.getColumnIndex("ZTYPE");
			idMtripColumn = newCursor.getColumnIndex("ZA_ZIDMTRIP");
			favoriteColumn = newCursor.getColumnIndex("ZA_ZFAVORITE");

			showPictureColumn = newCursor
					.getColumnIndex("ZSHOW_PICTURE");
			featuredColumn = newCursor
					.getColumnIndex("ZA_ZFEATURED");

			symbolColumn = newCursor.getColumnIndex("ZSYMBOL");

			priceCategoryColumn = newCursor
					.getColumnIndex("ZA_ZPRICECAT");
			bookingIdColumn = newCursor.getColumnIndex("ZA_ZBOOKINGID");
			pictureIdColumn = newCursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
			usedInDayPeriodColumn = newCursor
					.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD");
			votesColumn = newCursor.getColumnIndex("ZA_ZNUMBEROFVOTES");
			hasYelpColumn = newCursor.getColumnIndex("ZA_HAS_YELP");
			categoryTranslationColumn = newCursor
					.getColumnIndex("ZCATEGORYTRANSLATION_zname");

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
									int viewType) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// View types: -10033 and -1003 are footers, 0 is a section header, 1009 and 1011 are
			// tour rows with and without a picture, and 1010 is a poi row with a picture. Anything
			// else is a plain poi row whose holder depends on useNewLayout.
			if (viewType == -10033) {

				return new SectionedCursorAdapter.FooterViewHolder(getInflater()
						.inflate(R.layout.footer_top_fragment, parent, false));

			}
			if (viewType == -1003) {

				// Inflated without a parent and bound to the activity through
				// PreviewFooterFragment before it is wrapped.
				View view = getInflater().inflate(R.layout.preview_footer_fragment, null);
				PreviewFooterFragment.bindFooter(view, (BaseMtripActivity) getActivity());
				return new SectionedCursorAdapter.FooterViewHolder(view);
			}
			if (viewType == 0) {
				return createHeaderViewHolder(parent);
			}
			if (viewType == 1009) {
				if (useNewLayout) {
					return new TourRowHolder(inflater
							.inflate(R.layout.guide_browser_list_activity_tour_item_row_new, parent, false), subjectId, GuideBrowserFragment.this);
				} else {
					return new TourRowHolder(inflater
							.inflate(R.layout.guide_browser_list_activity_tour_item_row, parent, false), subjectId, GuideBrowserFragment.this);
				}
			}

			if (viewType == 1011) {
				// Tour rows without a picture use the same tour layouts but a holder that only
				// adds the price range.
				return new PriceRangeHolder(inflater
						.inflate(!useNewLayout ? R.layout.guide_browser_list_activity_tour_item_row : R.layout.guide_browser_list_activity_tour_item_row_new, parent, false), subjectId,
						GuideBrowserFragment.this);
			}

			if (viewType == 1010) {
				return new PoiPictureRowHolder(inflater
						.inflate(useNewLayout ? R.layout.guide_browser_list_activity_row_new : R.layout.guide_browser_list_activity_row, parent, false), subjectId, GuideBrowserFragment.this);
			}
			if (useNewLayout) {
				return new PoiRowHolder(inflater
						.inflate(R.layout.guide_browser_list_activity_row_new_no_picture, parent, false), subjectId,
						GuideBrowserFragment.this);
			}

			return new PoiDetailRowHolder(inflater.inflate(R.layout
					.guide_browser_list_activity_row, parent, false), subjectId,
					GuideBrowserFragment.this);

		}

		@Override
		public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new SeparatorViewHolder(inflater.inflate(
					R.layout.trip_list_fragment_header_row, null));
		}

		@Override
		public void bindHeaderViewHolder(RecyclerView.ViewHolder separatorHolder, int position) {
			SeparatorViewHolder header = (SeparatorViewHolder) separatorHolder;
			if (header == null) {
				return;
			}

			// if no grouping value is set, show "Others"
			String separatorText = TextUtils2
					.emptyIfNull(getView().getContext().getString(R.string.Others));

			try {
				int indexToRead = "cityArea.name"
						.equalsIgnoreCase(sortOrder) ? cityAreaColumn : municipalityColumn;
				// The column follows the sort: city area names for a city area sort, municipality
				// names otherwise.
				if (indexToRead != -1) {
					String name = TextUtils2.defaultIfBlank(
							((Cursor) getItem(position))
									.getString(indexToRead), separatorText);
					if (!getString(R.string._none_)
							.equalsIgnoreCase(name)) {
						separatorText = name;
					}
				}

			} catch (Exception gen) {
				ExceptionReporter.report(gen, false);
			}

			header.separatorText.setText(separatorText);
		}

		@Override
		public void bindCursorToHolder(RecyclerView.ViewHolder holder, final Cursor cursor, int listPosition) {

			try {
				getClass().getName();
				int viewType = getItemViewType(listPosition);
				// Footer rows carry no cursor data and are skipped; other positions are mapped
				// from list position to cursor position before binding.
				if (viewType != -1003
						&& viewType != -10033) {
					int position = getItemIndexInSection(listPosition);

					if (viewType == 0) {
						bindHeaderViewHolder(holder, position);
					} else if (holder instanceof CursorRecyclerAdapter.OnCursorChangedListener) {
						((CursorRecyclerAdapter.OnCursorChangedListener) holder)
								.onCursorChanged((Cursor) getItem(position));

					}
				}
			} catch (Exception gen) {
				ExceptionReporter.report(gen, false);
			}

		}

		@Override
		public int getItemViewType(int position) {
			// Only plain poi rows (1001) are refined; headers and footers keep the base type.
			int viewType = super.getItemViewType(position);
			if (viewType != 1001) {
				return viewType;
			}

			Cursor cursor = (Cursor) getItem(getItemIndexInSection(position));
			try {
				// A picture is shown when the row has a picture path and at least one of these
				// holds: the new layout is on, the subject is locked, or the row's show-picture
				// column is 1.
				boolean markPhotoZone = !TextUtils2.isBlank(cursor
						.getString(pictureColumn)) && (useNewLayout || ((subject != null && subject.isLocked)) || cursor.getInt(
						showPictureColumn) == 1);
				// Because && binds tighter than ||, this reads as a tour subject, or favorites
				// mode with a row of type "tour". Example: in favorites, a "tour" row with a
				// picture under the new layout gets 1009.
				if ((subject != null && subject.isTour()) || favoritesMode
						&& "tour".equalsIgnoreCase(cursor.getString(typeColumn))) {
					return markPhotoZone ? 1009 : 1011;
				}

				return markPhotoZone ? 1010 : 1001;

			} catch (Exception argh) {
				ExceptionReporter.report(argh, false);
			}
			// Any read failure falls back to a plain row.
			return 1001;
		}

		@Override
		public final Cursor swapCursor(Cursor newCursor) {
			// The indexes are refreshed before the base swap, so rows bound during the swap read
			// the new cursor's columns.
			bindColumns(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public final long getItemIdForCursor(Cursor cursor) {
			// The item id is the hash of the row's group name, with blank names counted as Others,
			// so all rows of one group share an id. Without the column, every row gets the hash of
			// Others.
			int columnIndex = "cityArea.name".equalsIgnoreCase(sortOrder) ? cityAreaColumn
					: municipalityColumn;
			if (columnIndex != -1) {
				return TextUtils2.defaultIfBlank(cursor.getString(columnIndex),
						getString(R.string.Others)).hashCode();
			}
			return TextUtils2.emptyIfNull(getString(R.string.Others)).hashCode();
		}

		/**
		 * Tour row with a picture: its parent's price-range binding plus a picture holder on the
		 * same view.
		 */
		final class TourRowHolder extends PriceRangeHolder {

			private final PictureRowHolder pictureHolder;

			public TourRowHolder(View view, int subjectId, PoiViewHolder.PoiItemListener listener) {
				super(view, subjectId, listener);
				this.pictureHolder = new PictureRowHolder(useNewLayout, false, view);
			}

			@Override
			public final void onCursorChanged(Cursor cursor) {
				super.onCursorChanged(cursor);
				pictureHolder.onCursorChanged(cursor);
			}

		}

		/**
		 * Tour row without a picture; it binds the price range through ItemBinder and reports
		 * favorites as disabled.
		 */
		class PriceRangeHolder extends PoiViewHolder {

			public TextView priceRangeText;

			public PriceRangeHolder(View view, int subjectId, PoiViewHolder.PoiItemListener listener) {
				super(view, subjectId, listener);

				priceRangeText = (TextView) view.findViewById(R.id.priceRangeIV);
			}

			@Override
			public final boolean hasFavoriteBackground() {
				return useNewLayout;
			}

			@Override
			public void onCursorChanged(Cursor cursor) {

				super.onCursorChanged(cursor);
				getClass().getName();

				ItemBinder.bindPrice(GuideBrowserFragment.this.imageHelper, cursor, priceRangeText);
			}

			@Override
			public final boolean isFavoriteEnabled() {
				return false;
			}
		}

		/*
		 * Cursor binding View Holder
		 */
		class PoiRowHolder extends PoiViewHolder {
			/**
			 * Plain poi row: price, category, location line and distance are bound from the
			 * adapter's cached column indexes.
			 */
			public View separatorView;
			public TextView cityAreaText;
			public final TextView distanceText;
			public final TextView addressText;
			public TextView openingHoursText;

			PoiRowHolder(View view, int lastPoiId, PoiViewHolder.PoiItemListener listener) {
				super(view, lastPoiId, listener);

				separatorView = view.findViewById(R.id.separatorPointTV);
				cityAreaText = (TextView) view.findViewById(R.id.cityAreaTV);
				distanceText = (TextView) view.findViewById(R.id.poiDistanceTV);
				addressText = (TextView) view.findViewById(R.id.poiAdressTV);
				openingHoursText = (TextView) view.findViewById(R.id.openingHoursTV);
			}

			@Override
			public boolean isFavoriteEnabled() {
				return !useNewLayout;
			}

			@Override
			public void onCursorChanged(Cursor cursor) {
				Context context = GuideBrowserFragment.this.getContext();
				super.onCursorChanged(cursor);

				getClass().getName();
				int priceRangeInteger = cursor.getInt(priceRangeColumn);
				// The price is read only for rows whose city SKU does not contain "_mtrip"; other rows get 0.
				if (!CursorReader.readText(cursor, "ZCITY_ZSKU").contains("_mtrip")) {
					ratingView.setPrice(priceRangeInteger);
				} else {
					ratingView.setPrice(0);
				}

				// expandedMode, read through isFavoriteHidden, hides the distance.
				if (listener.isFavoriteHidden()) {
					distanceText.setVisibility(View.GONE);
				} else {
					distanceText.setVisibility(View.VISIBLE);
				}

				if (categoryTranslationColumn != -1) {
					cursor.getString(categoryTranslationColumn);
				}

				String categoryName = cursor.getString(categoryNameColumn);

				// The category gets an icon only when its name is present and the subject's mode
				// is above 1. The separator dot shows only when both a location line and that icon
				// are present.
				boolean attachIcon = !TextUtils2.isBlank(categoryName) && GuideBrowserFragment.this.subject.mode > 1;

				ItemBinder.setTextOrHide(addressText, categoryName, attachIcon);

				boolean hasLocation = ItemBinder.bindLocation(cityAreaText,
						GuideBrowserFragment.this.showPhotos, cursor);
				if (separatorView != null) {
					if (hasLocation && attachIcon) {
						separatorView.setVisibility(View.VISIBLE);
					} else {
						separatorView.setVisibility(View.GONE);
					}
				}

				// Every case reaches the same code through default. For a MatrixCursor the
				// distance is the text of its distance column. Otherwise, with a location, the
				// query's distance column is converted by cosineToMeters. Without that column, the
				// distance from the user to the row's coordinates is used when they are valid; in
				// every other case the text is empty.
				switch (GuideBrowserFragment.this.browseMode) {
					case ACCOMODATION_GENIUS:
					case ACCOMODATION:
					default:
						Location location = GuideBrowserFragment.this.userLocation;
						if (cursor instanceof MatrixCursor) {
							distanceText.setText(cursor.getString(distanceColumn));
						} else if (location != null && distanceColumn != -1) {
							distanceText.setText(GeoUtils.formatDistance(
									GeoUtils.cosineToMeters(cursor.getDouble(distanceColumn)),
									GuideBrowserFragment.this.useMetricUnits, context));
						} else if (location != null) {
							double cursorLongitude = cursor.getDouble(longitudeColumn);
							double cursorLatitude = cursor.getDouble(latitudeColumn);
							if (CoordinateValidator.isValidCoordinate(cursorLatitude, cursorLongitude)) {
								distanceText
										.setText(GeoUtils.formatDistance(GeoUtils
														.distanceMeters(location.getLatitude(), location.getLongitude(),
																cursorLatitude, cursorLongitude),
												GuideBrowserFragment.this.useMetricUnits, context));
							} else {
								distanceText.setText("");
							}


						} else {
							distanceText.setText("");
						}
				}
			}


		}

		final class PoiDetailRowHolder extends PoiRowHolder {

			/**
			 * Adds the photo views of the row layout; this holder always reports favorites as
			 * enabled.
			 */
			final PhotoViewHolder detailsHolder;

			PoiDetailRowHolder(View view, int lastPoiId, PoiViewHolder.PoiItemListener listener) {
				super(view, lastPoiId, listener);
				detailsHolder = new PhotoViewHolder(view, false, false);
			}

			@Override
			public final void onCursorChanged(Cursor cursor) {
				super.onCursorChanged(cursor);
				detailsHolder.onCursorChanged(
						cursor);
			}

			@Override
			public final boolean isFavoriteEnabled() {
				return true;
			}

		}

		/**
		 * Poi row with a picture; its favorite background follows useNewLayout.
		 */
		final class PoiPictureRowHolder extends PoiRowHolder {

			public final PictureRowHolder pictureHolder;

			public PoiPictureRowHolder(View view, int subjectId, PoiViewHolder.PoiItemListener listener) {
				super(view, subjectId, listener);
				this.pictureHolder = new PictureRowHolder(useNewLayout, false, view);
			}

			@Override
			public final void onCursorChanged(Cursor cursor) {
				super.onCursorChanged(cursor);
				pictureHolder.onCursorChanged(cursor);
			}

			@Override
			public final boolean hasFavoriteBackground() {
				return useNewLayout;
			}
		}


	}

	/**
	 * Static, so it works without an adapter instance. It loads the row picture by its path and
	 * picture id columns, read by name rather than through the cached indexes.
	 */
	public static final class PictureRowHolder extends PhotoViewHolder {

		public PictureRowHolder(boolean centered, boolean alt, View itemView) {
			super(itemView, centered, alt);
		}

		@Override
		public final void onCursorChanged(Cursor cursor) {
			super.onCursorChanged(cursor);
			getClass().getName();
			ImageLoader.load(photoView,
					DatabaseAccess.getString(cursor,
							"ZA_ZPICTURE"),
					DatabaseAccess.getIntColumn(cursor,
							"ZA_ZPICTURE_IDMTRIP"));
		}
	}

}
