/*
 * Shows the trip tabs in a ViewPager with a sliding tab strip, a deep-link menu and an optional
 * booking button, and refreshes voyage data from the server. onViewCreated starts a loader that
 * reads tab names, the selected tab, the voyage id and cached menu items from local storage.
 * onLoadFinished builds the pager and menu, looks up a booking page in the background, and calls
 * downloadVoyage when the result asks for a reload. downloadVoyage fetches menu items and voyages
 * and retries failures. On success it restarts the loader under LOAD_VOYAGES_LOADER with the tab
 * to show. Trip lists read the shared refreshing flag through hasMoreTrips.
 */
package com.velbevik.view.fragment.travel;

import android.common.view.SlidingTabLayout;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.helpers.ApprovalTextLoader;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.contact.SelectionDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsFragment;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.menu.MenuRenderer;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;

public class LoadTravelFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<LoadTravelFragment.LoadResult>, GeneralSettingsFragment.OnSettingsChangedListener, SettingsFragment.SettingsChangedListener,
        TripListFragment.TripListListener, TripListFragment.TripLoadHost, VoyageItemsAdapter.OnVisitSelectedListener {

    /**
     * Read from both the loader arguments and the activity intent; either one being true forces a
     * server download.
     */
    private static final String FORCE_DOWNLOAD_KEY = "FORCE_DL";
    private static final int TRIP_PAST_POSITION = 0;
    private static final int TRIP_POSITION = 0;
    private static final int APPROV_POSITION = 0;
    /**
     * Extra attempts after a failed download, so a failing download runs at most three times
     * before an error message is shown.
     */
    private static final int RETRY_COUNT = 2;
    private static final String POSITION_KEY = "position";
    private View coordinatorLayout;

    ViewPager pager;
    private SlidingTabLayout tabLayout;
    private ViewGroup menuItemLayout;
    TextView bookPageButton;

    /**
     * Index of the page last settled on; used to send the pager back when the approval request
     * page is picked.
     */
    int currentPosition = 0;
    private boolean refreshing;

    /**
     * Counts consecutive retries of downloadVoyage; set back to 0 when the retries run out.
     */
    private int retryCount = 0;

    /**
     * Only results whose id matches one of these two ids rebuild the pager and menu. The forced
     * reload uses id 1935 instead.
     */
    private static final int LOAD_VOYAGES_LOADER = 1934;
    private static final int LOAD_TAB_LOADER = 193;

    /**
     * Does nothing once the activity is gone or the result is null. For every loader id it
     * refreshes the booking button, and it starts a download when needsReload is set.
     */
    @Override
    public final void onLoadFinished(Loader<LoadResult> loader, LoadResult result) {
        if (isActivityGone()) {
            return;
        }
        if (result != null) {


            if(loader.getId() == LOAD_TAB_LOADER || loader.getId() == LOAD_VOYAGES_LOADER) {
                LinkedList<String> tabNames = result.tabNames;

                pager.setAdapter(new TravelPagerAdapter(tabNames));
                // Removing before adding keeps a single listener registered when results arrive
                // more than once.
                pager.removeOnPageChangeListener(pageChangeListener);
                pager.addOnPageChangeListener(pageChangeListener);

                // custom tab layout and the id of its title view
                tabLayout.tabViewLayoutId = R.layout.tab_title_layout;
                tabLayout.tabViewTextViewId = R.id.titleTV;
                tabLayout.setViewPager(pager, new TravelItemClickListener(LoadTravelFragment.this));

                // Runs after setViewPager so the tab strip already reflects the new adapter;
                // needsRefresh reloads the page's list only if that page's fragment already
                // exists.
                showTab(result.selectedTab, result.needsRefresh);
                MenuRenderer.populate(result.menuItems, LoadTravelFragment.this, menuItemLayout);

            }

            // Copied into a final local so the background task reads the list from this result.
            final ArrayList<DeepLink> menuItems = result.menuItems;

            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    return findBookingPage();
                }

                @Override
                public final void onResult(Object o) {
                    Ancillary bookingPage = (Ancillary) o;
                    super.onResult(bookingPage);
                    if (!isActivityGone()) {
                        if (bookPageButton != null) {
                            if (bookingPage != null) {
                                bookPageButton.setText(bookingPage.name);
                                bookPageButton.setVisibility(View.VISIBLE);
                                bookPageButton.setOnClickListener(GuideLoadVoyageActivity.createClickListener(bookingPage, ((BaseMtripActivity) getActivity())));
                            } else {
                                bookPageButton.setVisibility(View.GONE);
                            }
                        }
                        if(getActivity() instanceof TravelTabListener) {
                            getActivity();
                        }
                    }
                }

                // Returns null, which hides the button, when the menu already links to
                // book_new_trip, certify or getthere. Otherwise it returns the group ancillary
                // stored under booking_page, which is also null if the lookup fails.
                private Ancillary findBookingPage()  {
                    Ancillary bookingAncillary = null;

                    try {
                        if(menuItems != null) {
                            for (DeepLink d : menuItems) {

                                if ("mtrip://book_new_trip".equalsIgnoreCase(d.url) ||
                                        "mtrip://certify".equalsIgnoreCase(d.url) ||
                                        "mtrip://getthere".equalsIgnoreCase(d.url)) {
                                    return null;
                                }
                            }
                        }
                        bookingAncillary = AncillaryInfo.getGroupAncillary(
                                "booking_page", false, SuggestionDao.getInstance(getContext()));
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                    return bookingAncillary;
                }
            });


            // needsReload is set when local data is stale, missing or unreadable, or when a
            // download is forced.
            if(result.needsReload) {
                downloadVoyage(result.voyageId, result.forceDownload);
            }

        }
    }

    public static interface TravelTabListener {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        pager = view.findViewById(R.id.poinOfInterestVP);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        menuItemLayout = view.findViewById(R.id.menuItemLayout);
        bookPageButton = view.findViewById(R.id.bookAPageBTN);
        if (bookPageButton != null) {
            bookPageButton.setVisibility(View.GONE);
        }


        // Only LOAD_TAB_LOADER is started here; forced reloads and post-download reloads use other
        // ids.
        getLoaderManager().initLoader(LOAD_TAB_LOADER, null, this);
    }

    @Override
    public final void onItemSelected(DeepLink dl) {
        if (isActivityGone()) {
            return;
        }
        DeepLinkHandler.handleLink(false, dl, ((BaseMtripActivity) getActivity()));
    }

    @Override
    public final void showNewTripChoices(int adminRequestId, ArrayList<DeepLink> newTripChoices) {
        if (isActivityGone()) {
            return;
        }
        SelectionDialog.showSelection(adminRequestId, newTripChoices, false,
                getFragmentManagerOrNull());
    }

    /**
     * One loader class serves all three ids, and the id and arguments pick the branch. With
     * LOAD_VOYAGES_LOADER and a position it only reads the current group and cached menu, without
     * a reload. Otherwise it derives the refresh and reload flags from the main voyage summary.
     */
    @Override
    public final Loader<LoadResult> onCreateLoader(int id, Bundle arg1) {
        return new AsyncTaskLoader<LoadResult>(getActivity()) {
            @Override
            public final LoadResult loadInBackground() {
                LoadResult result = new LoadResult();
                try {
                    result.tabNames = VoyageQueries.getTripCategories(SuggestionDao.getInstance(LoadTravelFragment.this.getContext()));
                    result.selectedTab = 0;
                    result.needsRefresh = false;
                    result.needsReload = false;


                    // Example: a finished download with forceDownload false and a tab hint of 1
                    // passes position 1, so tab 1 is selected and its list reloaded.
                    if (id == LOAD_VOYAGES_LOADER && arg1 != null && arg1.containsKey(POSITION_KEY)) {
                        result.selectedTab = arg1.getInt(POSITION_KEY);
                        result.needsRefresh = true;
                        result.needsReload = false;

                        GroupInfo gf = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(LoadTravelFragment.this.getContext()));
                        if(gf != null) {
                            result.voyageId = gf.voyageId;
                            result.menuItems = loadCachedMenuItems(result.voyageId, getContext());
                        }
                        return result;
                    }
                    try {
                        Intent intent = LoadTravelFragment.this.getActivity().getIntent();

                        // Example: refresh() passes FORCE_DL true in the bundle, so forceDownload
                        // is true even when the launching intent lacks the extra.
                        boolean forceDownload = (arg1 != null && arg1.getBoolean(FORCE_DOWNLOAD_KEY, false)) ||
                                (intent != null && intent.getBooleanExtra(FORCE_DOWNLOAD_KEY, false));
                        result.forceDownload = forceDownload;
                        Object[] voyageInfo = VoyageQueries.getMainVoyageSummary(SuggestionDao.getInstance(LoadTravelFragment.this.getContext()));
                        if (voyageInfo != null) {
                            // Refresh when forced, when voyageInfo[2] parses as true, or when
                            // voyageInfo[0] does not. Values are parsed from their string form, so
                            // a null element throws into the inner catch, which sets needsReload.
                            result.needsRefresh = forceDownload || Boolean.parseBoolean(voyageInfo[2].toString()) ||
                                    !Boolean.parseBoolean(voyageInfo[0].toString());
                            result.needsReload = result.needsRefresh;

                            // A saved tab index wins; with none saved, the default is 0 when
                            // voyageInfo[1] parses as true and 1 otherwise.
                            result.selectedTab = ((BaseMtripActivity) LoadTravelFragment.this.getActivity()).getHelper().getInt(
                                    "LAST_TRAVEL_TAB_SELECTION",
                                    (Boolean.parseBoolean(voyageInfo[1].toString())) ? 0 : 1);
                            result.voyageId = Integer.parseInt(voyageInfo[3].toString());
                            result.menuItems = loadCachedMenuItems(result.voyageId, getContext());


                        }

                        else {
                            // Without a main voyage summary, the current group supplies the voyage
                            // id and menu if present, and both branches ask for a download.
                            GroupInfo gf = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(LoadTravelFragment.this.getContext()));
                            if(gf != null) {
                                result.voyageId = gf.voyageId;
                                result.menuItems = loadCachedMenuItems(result.voyageId, getContext());
                                result.needsReload = true;
                            }
                            else {
                                result.needsReload = true;
                            }
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                        // A failure reading local voyage data still asks for a download.
                        result.needsReload = true;
                    }


                } catch (Exception e) {
                    // An outer failure, such as while reading tab names, returns the result with
                    // only the fields already set and no reload.
                    ExceptionReporter.logException(e, false);
                }
                return result;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh load on every start, since this loader keeps no earlier result to
                // deliver.
                forceLoad();
            }
        };
    }

    /**
     * Reads the JSON object saved under KEY_MENU_ITEMS_LIST and takes the array keyed by this
     * voyage id. A negative id, blank storage, a missing key or a parse error each give null.
     */
    private static ArrayList<DeepLink> loadCachedMenuItems(int voyageId, Context context) {
        if(voyageId < 0) {
            return null;
        }
        try {
            AppSettings settings = AppSettings.getInstance(context);
            String menuItemsJson = settings.getStringPersistent(
                    "KEY_MENU_ITEMS_LIST",
                    "");
            if (!TextUtils2.isBlank(menuItemsJson)) {
                JSONObject json = new JSONObject(menuItemsJson);

                JSONArray menuItemsJsonArray = json.optJSONArray(
                        "voyage_list_menu_items_" + voyageId);

                return cacheAndParseMenuItems(voyageId, menuItemsJsonArray, context);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Filters the array through TripDetails using three group contact flags and returns the
     * visible items. It also stores the raw array for loadCachedMenuItems.
     */
    private static ArrayList<DeepLink> cacheAndParseMenuItems(int voyageId, JSONArray menuItemsJsonArray, Context context) throws JSONException {

        if(menuItemsJsonArray == null) {
            return null;
        }
        TripDetails tripDetails = new TripDetails();

        boolean[] groupContactFlags = VoyageQueries.getGroupContactFlags(
                SuggestionDao.getInstance(context));

        tripDetails.loadVisibleItems(groupContactFlags[1], groupContactFlags[0],
                false, false, false,
                groupContactFlags[2],
                menuItemsJsonArray,
                false, context);

        // This replaces rather than merges: afterwards the saved object has a single key, for
        // example voyage_list_menu_items_42 for voyage 42, so arrays cached for other voyages are
        // dropped.
        AppSettings.getInstance(context).putStringPersistent("KEY_MENU_ITEMS_LIST",
                new JSONObject().put(
                        "voyage_list_menu_items_" + voyageId,
                        menuItemsJsonArray
                ).toString());
        return tripDetails.visibleItems;
    }

    @Override
    public final void onLoaderReset(Loader<LoadResult> arg0) {
    }

    @Override
    public final void refresh() {
        if (isActivityGone()) {
            return;
        }
        if (tabLayout != null) {
            // Detaches the pager from the tab strip until the reloaded result attaches a new
            // adapter.
            tabLayout.setViewPager(pager, null);
            reloadWithForceDownload();
        }
    }


    private void reloadWithForceDownload() {
        Bundle bundle =  new Bundle();
        bundle.putBoolean(FORCE_DOWNLOAD_KEY, true);
        // Id 1935 is a third loader. restartLoader discards any load already running under it, so
        // each forced request starts over with these arguments.
        getLoaderManager().restartLoader(1935, bundle, this);
    }

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrollStateChanged(int state) {
                }

                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Selecting the approval request page starts loading approval text in the
                // background and sends the pager back to the previous page. Any other list page
                // saves its index as the last tab and reloads.
                @Override
                public final void onPageSelected(int position) {
                    PagerAdapter adapter = pager.getAdapter();
                    if(adapter == null) {
                        return;
                    }
                    // Null when the page's fragment is not tracked by the adapter; the instanceof
                    // check then fails and only currentPosition changes.
                    Fragment fragment = ((TravelPagerAdapter) adapter).getFragmentAt(position);

                    if(fragment instanceof ListDataSource) {
                        ListDataSource ds = (ListDataSource) fragment;

                        if("APPROUVAL_REQUEST".equalsIgnoreCase(
                                ds.getKey()
                        )) {
                            BaseMtripActivity mtripActivity = ((BaseMtripActivity) getActivity());

                            ApprovalTextLoader loader = new ApprovalTextLoader(mtripActivity);
                            AsyncRunner.runInBackground(loader);

                            // currentPosition still holds the previous page here, and this branch
                            // returns before it is assigned.
                            if(currentPosition >= 0) {
                                pager.setCurrentItem(currentPosition);
                            }
                            return;
                        }
                        else {
                            ((BaseMtripActivity) getActivity()).getHelper().putInt(
                                    "LAST_TRAVEL_TAB_SELECTION", position
                            );

                            ds.reload();
                        }
                    }

                    currentPosition = position;
                }
            };


    @Override
    public final void loadTrips() {
        reloadWithForceDownload();
    }

    @Override
    public final boolean hasMoreTrips() {
        // True from the start of a download until it ends, with or without an error.
        return refreshing;
    }

    @Override
    public final void onDataLoaded() {
        // Forwards to the parent fragment if it implements the listener, otherwise to the
        // activity; if neither does, the event is dropped.
        if (getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onDataLoaded();
        } else if (getActivity() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getActivity()).onDataLoaded();
        }
    }

    @Override
    public final void onDataReset() {
        if (getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onDataReset();
        } else if (getActivity() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getActivity()).onDataReset();
        }
    }

    @Override
    public final void onSettingsChanged() {
        reloadWithForceDownload();
    }


    /**
     * Destroys the two loaders named here, then clears the view fields so the destroyed views are
     * not kept reachable from this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOAD_VOYAGES_LOADER);
        getLoaderManager().destroyLoader(LOAD_TAB_LOADER);

        pager = null;
        coordinatorLayout = null;
        tabLayout = null;
        pageChangeListener = null;
        menuItemLayout = null;
        bookPageButton = null;
    }


    /**
     * Without a network connection it reloads the current tab from local data and stops. Otherwise
     * a background task fetches the voyage's menu items, then the user's voyages, and imports
     * them. It returns a status and a tab hint as an Integer pair, and onResult turns that pair
     * into a login prompt, a retry or a loader restart.
     */
    private void downloadVoyage(final int voyageId, final boolean forceDownload) {
        if (!ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            if(pager != null) {
                showTab(pager.getCurrentItem(), true);
            }
            return;
        }

        getContext();
        TravelJobService.noOp();

        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final void onPrepare() {
                // Set before the task runs so hasMoreTrips reports true for the whole download,
                // retries included.
                refreshing = true;
            }

            @Override
            public final Object compute() throws Exception {

                if (isActivityGone()) {
                    return new Integer[]{-1, -1};
                }

                try {
                    Context context = getContext();

                    // A failure fetching menu items is logged and does not stop the voyage
                    // download below.
                    try {
                        HttpResponse httpResponse = Client.getVoyageListMenuItems(voyageId, context);
                        if(HttpResponse.isSuccessResponse(httpResponse) &&
                                !TextUtils2.isBlank((String) httpResponse.body)) {
                            JSONObject json =  new JSONObject(
                                    (String) httpResponse.body);

                            JSONArray menuItemsJsonArray = json.optJSONArray(
                                    "voyage_list_menu_items");

                            // The returned list is discarded; the call is made so that the array
                            // is stored for loadCachedMenuItems.
                            cacheAndParseMenuItems(voyageId, menuItemsJsonArray, context);

                        }
                        if (isActivityGone()) {
                            return new Integer[]{-500, -1};
                        }
                        if (httpResponse != null && httpResponse.isVersionNotSupported()) {
                            return new Integer[]{505, -1};
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }

                    HttpResponse httpResponse = Client.getUserVoyagesWithTransport(getContext());

                    if (httpResponse == null || isActivityGone()) {
                        return new Integer[]{-500, -1};
                    }

                    // onResult handles 203 by registering a login listener instead of retrying.
                    if (httpResponse.code == 203) {
                        return new Integer[]{203, -1};
                    }
                    if (httpResponse.isVersionNotSupported()) {
                        return new Integer[]{505, -1};
                    }

                    // The second element is 1 when voyageStateFlags[1] is false and 0 otherwise,
                    // or when the flags are null. onResult uses it as the tab position when the
                    // download was not forced.
                    boolean[] voyageStateFlags = VoyageQueries.getVoyageStateFlags
                            (SuggestionDao.getInstance(getContext()));
                    if (httpResponse.isSuccess() && !TextUtils2.isBlank((String) httpResponse.body)
                            && !"[]".equalsIgnoreCase((String) httpResponse.body)) {
                        // The first element is whatever importVoyages returns. onResult treats any
                        // value other than 203, 505, -500 or -501 as success.
                        return new Integer[]{VoyageSync.importVoyages(
                                new JSONObject((String) httpResponse.body), getActivity(), getContext()),
                                (voyageStateFlags != null && !voyageStateFlags[1]) ? 1 : 0};
                    }
                    // An unsuccessful, blank or empty-array body yields 204 with the tab hint,
                    // which onResult treats as success.
                    return new Integer[]{204, (voyageStateFlags != null && !voyageStateFlags[1]) ? 1 : 0};
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return new Integer[]{-500, -1};
            }

            @Override
            public final void onResult(Object o) {
                Integer[] result = (Integer[]) o;
                super.onResult(result);

                // Scheduled on every result, before the activity check, so it also runs when the
                // screen is gone.
                TravelJobService.schedule(getContext());

                if (isActivityGone()) {
                    return;
                }
                int status = result[0];
                // Login is required: the fragment stops refreshing and lets the activity register
                // for login, without restarting the loader.
                if(status == 203) {
                    refreshing = false;
                    ((BaseMtripActivity) getActivity()).registerLoginListener();
                }
                else if(status == -500 || status == -501 || status == 505) {
                    // Example: the first failure raises retryCount from 0 to 1 and retries, and
                    // the second raises it to 2 and retries. The third failure shows the message
                    // and resets the count to 0.
                    if (retryCount < RETRY_COUNT) {
                        retryCount++;
                        downloadVoyage(voyageId, forceDownload);
                    } else {
                        retryCount = 0;
                        // The download is over: the list stops waiting for it.
                        refreshing = false;
                        // show error
                        if(status == -501) {
                            Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                        else if(status == 505) {
                            Snackbar.make(coordinatorLayout, getString(R.string.You_are_not_connected_to_the_Internet),
                                            Snackbar.LENGTH_SHORT).show();
                        }
                        else {
                            Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                    "feedback@support.example"), Snackbar.LENGTH_SHORT).show();
                        }
                        // Falls back to local data by selecting the current page and reloading its
                        // list.
                        showTab(pager.getCurrentItem(), true);
                    }
                }
                else {
                    refreshing = false;
                    Bundle bundle = new Bundle();
                    // Forced downloads keep the page the user is on; otherwise the tab hint
                    // computed in the background is used.
                    bundle.putInt(POSITION_KEY, forceDownload ?
                            pager.getCurrentItem() : result[1]);
                    // In this branch the loader sets needsReload to false, so its result does not
                    // start another download.
                    getLoaderManager().restartLoader(LOAD_VOYAGES_LOADER, bundle, LoadTravelFragment.this);
                }
            }
        });
    }

    /**
     * Does nothing before an adapter exists. It reloads the page's list only if the adapter
     * currently tracks that page's fragment, then selects the page.
     */
    private void showTab(int position, boolean refresh) {

        PagerAdapter adapter = pager.getAdapter();

        if(adapter == null) {
            return;
        }

        if (refresh) {
            Fragment fragment = ((TravelPagerAdapter) adapter).getFragmentAt(position);

            if(fragment instanceof ListDataSource) {
                ListDataSource ds = (ListDataSource) fragment;
                ds.reload();
            }
        }
        pager.setCurrentItem(position);
    }

    /**
     * Keeps the approval request tab from being selected: returns to the
     * previously shown page when the clicked tab is that one.
     */
    void onTabClicked(View view) {
        if (!isActivityGone() && pager != null) {
            Object tag = view.getTag();
            if (tag != null) {
                // Tab views carry their index as a tag, which Integer.valueOf parses, so a
                // non-numeric tag throws NumberFormatException.
                int position = Integer.valueOf(tag.toString());
                TravelPagerAdapter adapter = (TravelPagerAdapter) pager.getAdapter();
                if (adapter != null && adapter.getFragmentAt(position) instanceof ListDataSource
                        && "APPROUVAL_REQUEST".equalsIgnoreCase(((ListDataSource) adapter.getFragmentAt(position)).getKey())) {
                    pager.setCurrentItem(currentPosition);
                }
            }
        }
    }

    /**
     * Carries one loader pass to onLoadFinished. menuItems may be null, and voyageId stays 0 when
     * neither a voyage summary nor a group was found.
     */
    public static final class LoadResult {
        boolean needsRefresh;
        boolean needsReload;
        LinkedList<String> tabNames;
        ArrayList<DeepLink> menuItems;
        int selectedTab;
        public int voyageId;
        public boolean forceDownload;
    }

    /**
     * Empty page identified only by its key; selecting it or clicking its tab sends the pager back
     * to the previous page.
     */
    public static class ApprovalRequestFragment extends Fragment implements ListDataSource{

        public ApprovalRequestFragment() {

        }

        @Override
        public final void reload() {

        }

        @Override
        public final String getKey() {
            return "APPROUVAL_REQUEST";
        }

    }

    /**
     * fragmentsByPosition holds only pages created by getItem(int) and not yet passed to destroyItem(ViewGroup,
     * int, Object), so lookups return null for other positions.
     */
    final class TravelPagerAdapter
            extends androidx.fragment.app.FragmentStatePagerAdapter {
        /**
         * Page positions index straight into this list, so its order defines the tab order and
         * page count.
         */
        private final LinkedList<String> tabNames;
        private final boolean hasInitialSelection;

        SparseArray<Fragment> fragmentsByPosition;

        public TravelPagerAdapter(LinkedList<String> tabNames) {
            super(LoadTravelFragment.this.getChildFragmentManager());
            fragmentsByPosition = new SparseArray<>();
            hasInitialSelection = false;
            this.tabNames = tabNames;
        }

        @Override
        public final Fragment getItem(int position) {
            // A name other than the four known keys records and returns a null fragment, while getPageTitle
            // titles it Others.
            String tabName = tabNames.get(position);

            Fragment fr = null;
            if ("COMING_TRIP".equalsIgnoreCase(tabName)) {

                fr = TripListFragment.newInstance(true,
                        position == TRIP_POSITION && hasInitialSelection);

            } else if ("PAST_TRIP".equalsIgnoreCase(tabName)) {
                fr = TripListFragment.newInstance(false,
                        position == TRIP_PAST_POSITION && hasInitialSelection);


            } else if ("APPROUVER".equalsIgnoreCase(tabName)) {
                fr = ApprovalTravelFragment.newInstance(
                        position == APPROV_POSITION && hasInitialSelection);
            }
            else if("APPROUVAL_REQUEST".equalsIgnoreCase(tabName)) {
                fr = new ApprovalRequestFragment();
            }
            // The fragment is recorded even when it is null, so getFragmentAt returns what getItem
            // produced last for this position.
            fragmentsByPosition.put(position, fr);
            return fr;
        }


        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps getFragmentAt from returning fragments the state adapter
            // has already destroyed.
            fragmentsByPosition.remove(position);
        }

        /**
         * Return the fragment at the specified position.  This fragment may
         * be null if the position is invalid or the fragment has been removed.
         */
        public final Fragment getFragmentAt(int position) {
            return fragmentsByPosition.get(position);
        }
        @Override
        public final int getCount() {
            return tabNames.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String tabName = tabNames.get(position);
            CharSequence title = null;
            if ("COMING_TRIP".equalsIgnoreCase(tabName)) {
                title = getString(R.string.Coming_trips);
            } else if ("PAST_TRIP".equalsIgnoreCase(tabName)) {
                title = getString(R.string.Past_trips);
            } else if ("APPROUVER".equalsIgnoreCase(tabName)) {
                title = getString(R.string.My_Travelers);
            }
            else if("APPROUVAL_REQUEST".equalsIgnoreCase(tabName)) {
                title = getString(R.string.Approval_requests);
            }
            else {
                title = getString(R.string.Others);
            }

            return title;
        }

        @Override
        public final int
        getItemPosition(Object object) {
            // Causes adapter to reload all Fragments when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }
}
