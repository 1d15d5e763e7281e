/*
 * An abstract fragment that shows one page of a trip itinerary in a sticky-header recycler grid,
 * with a floating action menu over it. CursorLoadTask fetches cursors through the subclass's
 * loadPage, builds the adapter with createAdapter, sets the header decoration and restores a saved
 * scroll position once. It then shows or hides the footer through shouldShowFooter and loads the
 * selected guide in the background to decide which sub-buttons the menu gets. Menu clicks first
 * prepare the selected guide in a background task, then open dialogs or activities from its
 * result. Callbacks that change trip data run CursorLoadTask again, some after reloading the trip
 * through the host returned by getTripFragment. Views are set in onViewCreated and dropped in
 * onDestroy, so most background results check isActivityGone or isAdded before touching them.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.deeplink.ImageRef;
import com.velbevik.holder.SessionHolder;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.decorator.FloatingHeaderDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.poi2.PoiRefreshListener;
import com.velbevik.view.fragment.review.RateReviewDialog;
import com.velbevik.view.fragment.travel.TravelDestinationDialog;
import com.velbevik.view.fragment.trip.adapter.TripSectionAdapter;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.trip.detail.CityAreaDialog;
import com.velbevik.view.trip.detail.DeleteItineraryDialog;
import com.velbevik.view.trip.detail.PeriodTypeDialog;
import com.velbevik.view.trip.detail.PoiDialog;
import com.tahiti.R;

/**
 * Subclasses supply the data and adapter through createAdapter, loadPage, shouldShowFooter and
 * handleMoreInfo. The host that owns the trip is whatever getTripFragment finds, parent fragment
 * first, then activity.
 */
public abstract class TripListFragment extends MtripBaseFragment implements View.OnClickListener, DateSelectionDialog.ActionListener, SubjectCategoryDialog.CategorySelectListener, AddPlaceDialogFragment.AddPlaceCallback, ValueChangeListener, PoiRefreshListener, TravelDestinationDialog.OnTravelSelectedListener, TitledItem, PoiDialog.PoiDialogListener {

    /**
     * Taken from the "num" argument in onCreate, and 1 when there are no arguments. CursorLoadTask
     * calls loadPage with pageNumber + 1, so the default page number 1 asks the subclass for page
     * 2.
     */
    protected int pageNumber;
    protected View emptyView, footerView;
    protected StickyListHeadersRecyclerGridView listView;
    /**
     * loading is passed to showBookingFragment. isEditMode comes from the "isEditMode" argument
     * and keeps the floating menu hidden when the guide result arrives.
     */
    protected boolean loading = false, isEditMode = false;
    /**
     * Starts at -1. onDirectionRequested looks up a subject for it and passes selectedId > 0 as a
     * flag to the booking fragment.
     */
    int selectedId = -1;
    /**
     * Cached selected guide. It is filled by the guide load in CursorLoadTask, or by
     * handleFabAction when it is missing or has no fileName, and its selected flag chooses between
     * TravelDestinationDialog and the direct paths.
     */
    ImageRef tripData;
    protected LayoutInflater inflater;
    /**
     * The floating menu, built in onViewCreated and released in onDestroy; callers test it for
     * null because it is cleared on destroy.
     */
    FabMenu tripBannerDAO;
    /**
     * Kept so that the next load can remove the old header decoration before adding the new one;
     * without this, every reload would stack another decoration on the list.
     */
    private FloatingHeaderDecoration headerDecoration;

    /**
     * Loads a page off the main thread and binds it in onPostExecute. The result array is read by
     * index: 0 feeds the adapter, 1 is the trip cursor for the footer decision, and 2 is closed
     * after the guide load starts. With refresh set, the host reloads the trip first.
     */
    final class CursorLoadTask extends AsyncTask<Void, Void, Cursor[]> {
        private final boolean refreshTrip;

        protected CursorLoadTask(boolean refresh) {
            this.refreshTrip = refresh;
        }

        @Override
        protected Cursor[] doInBackground(Void... unused) {
            getClass().getName();
            return loadCursors();
        }

        private Cursor[] loadCursors() {
            try {
                // The trip is reloaded before the page query so that the page reflects the new
                // trip data; an exception here skips the page load and is logged like any other.
                if (refreshTrip) {
                    TripListFragment.this.getTripFragment().reloadTrip();
                }
                // With pageNumber 1 the subclass receives 2.
                return loadPage(TripListFragment.this.pageNumber + 1);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
                // A null result makes the page[0] read in onPostExecute throw inside its try, so
                // the exception is logged and the list keeps its current adapter.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Cursor[] page) {
            super.onPostExecute(page);
            // When the view is gone, no adapter will take the cursors, so every non-null cursor in
            // the array is closed here before returning.
            if (TripListFragment.this.isActivityGone() || TripListFragment.this.listView == null) {
                if (page != null) {
                    for (Cursor pageCursor : page) {
                        CommonUtils.closeCursor(pageCursor);
                    }
                }
                return;
            }

            try {
                final Cursor cursor = page[0];
                // Cursor 0 goes to the adapter and is not closed here, because the adapter reads
                // it while the list is shown.
                TripSectionAdapter adapter = createAdapter(cursor);
                TripListFragment.this.listView.setAdapter(adapter);
                // A fresh decoration is built for every adapter because the decoration is given
                // the adapter it draws headers for.
                final FloatingHeaderDecoration decor = new FloatingHeaderDecoration(adapter, getResources().getDimension(R.dimen.edge_lenght), 783);
                if (TripListFragment.this.headerDecoration != null) {
                    TripListFragment.this.listView.removeItemDecoration(TripListFragment.this.headerDecoration);
                }
                TripListFragment.this.headerDecoration = decor;
                // Index 0 puts the header decoration ahead of the bottom-spacing decoration, which
                // onViewCreated appended with NO_POSITION.
                listView.addItemDecoration(decor , 0);
                // The saved scroll position is keyed per app name through getPositionKey(). A value
                // of 0 means nothing to restore. The key is removed after use, so it applies only
                // once.
                String key = getPositionKey();
                int index = session.getInt(key, 0);
                if (index > 0) {
                    TripListFragment.this.listView.setSelection(TripListFragment.this.session.getInt(key, 0));
                    TripListFragment.this.session.removeKey(key);
                }

                Cursor tripCursor = page[1];
                // moveToFirst places the trip cursor on its first row before shouldShowFooter
                // reads it; an empty or null trip cursor always hides the footer.
                if (tripCursor != null && tripCursor.moveToFirst() && shouldShowFooter(TripListFragment.this.footerView, tripCursor)) {
                    TripListFragment.this.footerView.setVisibility(View.VISIBLE);
                    // With the footer shown, the button's top and bottom are both tied to the
                    // list's bottom with zero margin, using the ConstraintSet side constants
                    // BOTTOM = 4, TOP = 3 and RIGHT = 2, with 0 as the parent. This centers the
                    // button on the list's bottom edge, and its right edge keeps md_default_margin
                    // from the parent.
                    ConstraintLayout layout = (ConstraintLayout) TripListFragment.this.getView();
                    ConstraintSet set = new ConstraintSet();
                    set.clone(layout);
                    set.connect(R.id.mainFABLL, 4, R.id.recyclerViewList, 4, 0);
                    set.connect(R.id.mainFABLL, 2, 0, 2, (int) TripListFragment.this.getResources().getDimension(R.dimen.md_default_margin));
                    set.connect(R.id.mainFABLL, 3, R.id.recyclerViewList, 4, 0);
                    set.applyTo(layout);
                } else {
                    TripListFragment.this.footerView.setVisibility(View.GONE);
                    // Without the footer, the button goes back to the resting layout that
                    // onViewCreated set.
                    TripListFragment.this.updateFooterConstraints();
                }
                // The trip cursor is only needed for the footer decision, so it is closed here.
                CommonUtils.closeCursor(tripCursor);

                Cursor guideCursor = page[2];
                // The guide is loaded in its own background task, so the list is already bound
                // when the menu is rebuilt from the result.
                AsyncRunner.runInBackground(new BackgroundTask<ImageRef>() {
                    @Override
                    public ImageRef compute() throws Exception {
                        return loadImageRef();
                    }

                    private ImageRef loadImageRef() {
                        try {
                            return TripDataHelper.loadSelectedGuide(SuggestionDao.getInstance(TripListFragment.this.getContext()));
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                            return null;
                        }
                    }

                    @Override
                    public void onResult(final ImageRef tripInfo) {
                        super.onResult(tripInfo);
                        // With no guide loaded, the method returns before tripData or the menu are
                        // touched.
                        if (TripListFragment.this.isActivityGone() || tripInfo == null) return;

                        TripListFragment.this.tripData = tripInfo;
                        // fileName may hold several guides joined by "_#_". The first "---###---"
                        // field of each one is tested as a city, and the loop stops at the first
                        // that is not empty or a ghost city. For example,
                        // "a---###---x_#_b---###---y" checks "a" and then "b".
                        String fileName = tripInfo != null ? tripInfo.fileName : null;

                        boolean isActive = tripInfo != null && tripInfo.active;
                        // The menu is hidden first and is only shown again on the active, non-edit
                        // path below.
                        if (TripListFragment.this.tripBannerDAO != null) {
                            TripListFragment.this.tripBannerDAO.setMenuVisibility(View.GONE);
                        }

                        if (isActive && !TripListFragment.this.isEditMode) {
                            boolean active = false;
                            String[] fileNames = !TextUtils2.isBlank(fileName) ? fileName.split("_#_") : null;
                            for (int i = 0; fileNames != null && i < fileNames.length && !active; i++) {
                                active |= !GuideQueries.isEmptyOrGhostCity(fileNames[i].split("---###---")[0]);
                            }
                            boolean addGeniusButton;

                            Trip trip = TripListFragment.this.getTripFragment().getTripInfo();
                            // The whole fileName string must also pass isEmptyOrGhostCity, on top
                            // of at least one listed city being real.
                            if (active && isActive && !GuideQueries.isEmptyOrGhostCity(fileName)) {
                                // Because && binds tighter than ||, the outer test fails only when
                                // the trip exists, showBuildings is on, and tripType is
                                // "default_new" or blank; that case adds the Genius button. On the
                                // other path the button is added only when showBuildings is on,
                                // the guide is not selected and the type is not one of the three
                                // named types. For example, a trip typed "organized_trip" with
                                // showBuildings on and no selected guide gets no Genius button.
                                if (trip == null || !MapManager.obtain(TripListFragment.this.getContext()).showBuildings || !"default_new".equalsIgnoreCase(trip.tripType) && !CommonUtils.isBlank((CharSequence) trip.tripType)) {
                                    if (MapManager.obtain(TripListFragment.this.getContext()).showBuildings) {
                                        if (trip != null && TripListFragment.this.tripData != null && TripListFragment.this.tripData.selected == true) {
                                            addGeniusButton = false;
                                        } else if (trip != null && ("organized_trip".equalsIgnoreCase(trip.tripType) || "organized_trip_2".equalsIgnoreCase(trip.tripType) || "default_new".equalsIgnoreCase(trip.tripType))) {
                                            addGeniusButton = false;
                                        } else {
                                            addGeniusButton = true;
                                        }
                                    } else {
                                        addGeniusButton = false;
                                    }
                                } else {
                                    addGeniusButton = true;
                                }
                            } else {
                                // When none of the listed cities is real, the menu stays hidden
                                // and no sub-buttons are built.
                                TripListFragment.this.tripBannerDAO.setMenuVisibility(View.GONE);
                                return;
                            }
                            TripListFragment.this.tripBannerDAO.setMainContainerVisibility(View.VISIBLE);
                            TripListFragment.this.getContext();
                            // The sub-button list is cleared before it is filled, so repeated
                            // loads do not add duplicates. The order is add, optional Genius,
                            // settings, smart order and edit; no delete button is added here.
                            TripListFragment.this.tripBannerDAO.subButtons.clear();
                            TripListFragment.this.tripBannerDAO.addSubButtons(TripListFragment.this.getView().findViewById(R.id.fabAddTitleTV), TripListFragment.this.getView().findViewById(R.id.fabAddLL));

                            if (addGeniusButton) {
                                TripListFragment.this.tripBannerDAO.addSubButtons(TripListFragment.this.getView().findViewById(R.id.fabGeniusTitleTV), TripListFragment.this.getView().findViewById(R.id.fabGeniusLL));
                            }

                            MapManager.isOffline();
                            TripListFragment.this.tripBannerDAO.addSubButtons(TripListFragment.this.getView().findViewById(R.id.fabSettingTitleTV), TripListFragment.this.getView().findViewById(R.id.fabSettingLL));
                            TripListFragment.this.tripBannerDAO.addSubButtons(TripListFragment.this.getView().findViewById(R.id.fabSmartOrderTitleTV), TripListFragment.this.getView().findViewById(R.id.fabSmartOrderLL));
                            TripListFragment.this.tripBannerDAO.addSubButtons(TripListFragment.this.getView().findViewById(R.id.fabEditTitleTV), TripListFragment.this.getView().findViewById(R.id.fabEditLL));
                        }
                    }
                });
                CommonUtils.closeCursor(guideCursor);

            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }

    @Override
    public void onClick(View mainContainerView) {
        // Two extra containers map onto ids that the dispatch switch already handles: the
        // one-by-one add container acts as setPeriodITV, and the Genius container acts as genius.
        if (mainContainerView == null) return;

        if (mainContainerView.getId() == R.id.addPlaceOneByOneLL) {
            handleFabAction(R.id.setPeriodITV);
        } else if (mainContainerView.getId() == R.id.tripGeniusLL) {
            handleFabAction(R.id.genius);
        } else {
            handleFabAction(mainContainerView.getId());
        }
    }

    /**
     * Edit only collapses the menu and turns on the parent's edit mode. Every other action first
     * makes sure a guide is selected in the background, then dispatches on the main thread. The
     * dispatch runs even if no guide could be selected.
     */
    private void handleFabAction(final int action) {
        if (action == R.id.fabEditTitleTV || action == R.id.fabEditLL) {
            hideFabMenu();
            return;
        }
        AsyncRunner.runInBackground(new BackgroundTask<Void>() {
            // from BackgroundTask
            public Void compute() throws Exception {
                return prepareGuide();
            }

            private Void prepareGuide() {
                try {
                    // The selected guide is loaded again from the database when there is no cached
                    // guide or the cached one has no fileName.
                    if (tripData == null || tripData != null && tripData.fileName == null) {
                        tripData = TripDataHelper.loadSelectedGuide(SuggestionDao.getInstance(getContext()));
                    }
                    if (tripData == null || tripData != null && tripData.fileName == null) {
                        return null;
                    }
                    String skuLine = tripData != null ? tripData.fileName : null;
                    // Only the first guide of a "_#_" list is used, and it must split into exactly
                    // five "---###---" fields, the first being the sku. For
                    // "s---###---a---###---b---###---c---###---d" the sku is "s". Any other shape
                    // skips the selection, but the dispatch still runs.
                    skuLine = skuLine != null && skuLine.contains("_#_") ? skuLine.split("_#_")[0] : skuLine;
                    String [] split = skuLine != null && skuLine.contains("---###---") ? skuLine.split("---###---") : null;
                    if (split != null && split.length == 5) {
                        String sku = split[0];
                        Context context = getContext();
                        // The order matters: the app name is set first, then the guide is marked
                        // selected, then the map settings are reloaded for that guide.
                        AppSettings2.setAppName(sku, context);
                        GuideQueries.markSelectedGuide(sku, SuggestionDao.getInstance(getContext()));
                        MapManager.getInstance(context).loadSettings(context);
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(Void voidVal) {
                super.onResult(voidVal);
                if (TripListFragment.this.isActivityGone()) return;
                try {
                    // The ids come from the FabMenu sub-buttons or from the mapping in onClick.
                    // Ids that match no case do nothing.
                    switch (action) {
                        case R.id.fabAddTitleTV:
                        case R.id.fabAddLL:
                        case R.id.setPeriodITV:
                            // With a selected guide, TravelDestinationDialog is opened with this
                            // action id, so onTravelSelected later receives R.id.setPeriodITV and
                            // continues the add flow. Without one, PeriodTypeDialog opens
                            // directly.
                            if (TripListFragment.this.tripData != null && TripListFragment.this.tripData.selected == true) {
                                TravelDestinationDialog.showDialog(TripListFragment.this.tripData != null ? TripListFragment.this.tripData.fileName: null, -1, -1, R.id.setPeriodITV, TripListFragment.this.tripData.path, getChildFragmentManager());
                            } else {
                                PeriodTypeDialog.show(getChildFragmentManager());
                            }

                            break;
                        case R.id.fabGeniusTitleTV:
                        case R.id.fabGeniusLL:
                        case R.id.genius:
                            // The same pattern as the add case, except that the direct path starts
                            // Trip Genius and R.id.genius is passed on to onTravelSelected.
                            if (TripListFragment.this.tripData != null && TripListFragment.this.tripData.selected == true) {
                                TravelDestinationDialog.showDialog(TripListFragment.this.tripData != null ? TripListFragment.this.tripData.fileName : null, -1, -1, R.id.genius, TripListFragment.this.tripData.path, getChildFragmentManager());
                            } else {
                                ActivityNavigator.startTripGenius(TripListFragment.this);
                            }

                            break;
                        case R.id.fabDeleteTitleTV:
                        case R.id.fabDeleteLL:
                            DeleteItineraryDialog.show(getChildFragmentManager(), getContext());
                            break;
                        case R.id.fabSettingTitleTV:
                        case R.id.fabSettingLL:
                            ActivityNavigator.startActivityClass(TripSettingActivity.class, true, TripListFragment.this.getActivity());
                            break;
                        case R.id.fabSmartOrderTitleTV:
                        case R.id.fabSmartOrderLL:
                            ActivityNavigator.startActivityClass(TripActivitySwitchActivity.class, true, TripListFragment.this.getActivity());
                            break;
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }
        });

    }

    /**
     * Used for the edit action. The refresh(true) call on the host assumes getTripFragment found
     * one.
     */
    private void hideFabMenu() {
        if (tripBannerDAO != null) {
            tripBannerDAO.setMenuVisibility(View.GONE);
        }
        getTripFragment().refresh(true);

    }

    /**
     * The parent fragment wins over the activity. Returns null when neither implements
     * TripViewContract; removeVisitAndRefresh, onPlaceSaved and logInfo check for that.
     */
    public final TripViewContract getTripFragment() {
        if (getParentFragment() instanceof TripViewContract) {
            return (TripViewContract) getParentFragment();
        }
        if (getActivity() instanceof TripViewContract) {
            return (TripViewContract) getActivity();
        }
        return null;
    }

    @Override
    public final void onMoreInfo(int val1, int val2, int val3) {
        handleMoreInfo(val1, val2, val3);
    }

    @Override
    public final void onRateIt(int val1) {
        RateReviewDialog.showRateReview(getChildFragmentManager(), val1, false);
    }

    @Override
    public final void onDirectionRequested(final int poiPK) {
        ((BaseMtripActivity) getActivity()).getApplicationContext();
        // The subject id for selectedId is looked up in the background. When the lookup fails or
        // returns null, no booking fragment is shown.
        AsyncRunner.runInBackground(new BackgroundTask<Integer>() {
            // from BackgroundTask
            public Integer compute() throws Exception {
                return computeSelectedPoi();
            }

            private Integer computeSelectedPoi() {
                Integer selectedPoiId = null;
                try {
                    selectedPoiId = Poi.findSubjectId(selectedId, SuggestionDao.getInstance(getContext()));
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return selectedPoiId;
            }

            @Override
            public void onResult(Integer selectedPoiId) {
                super.onResult(selectedPoiId);
                if (TripListFragment.this.isActivityGone()) return;
                if (selectedPoiId != null) {
                    // selectedId > 0 is passed as a flag next to the raw ids.
                    ActivityNavigator.showBookingFragment(poiPK, selectedId, selectedPoiId, getActivity(), loading, selectedId > 0, 465, getChildFragmentManager());
                }
            }
        });
    }

    @Override
    public final void onTravelSelected (final int action, final String sku, boolean isCurrentDay, final int index, int title, int description, int thumb, String path) {
        // The app name is set before the background work so that the guide, map settings and
        // download state all use this sku.
        AppSettings2.setAppName(sku, getContext());
        AsyncRunner.runInBackground(new BackgroundTask<GuideValidation>() {
            @Override
            public GuideValidation compute() throws Exception {
                return loadValidation();
            }

            private GuideValidation loadValidation() {
                try {
                    GuideQueries.markSelectedGuide(sku, SuggestionDao.getInstance(getContext()));
                    MapManager.getInstance(getContext()).loadSettings(getContext());
                    // The download state for the sku and index is built after the guide is marked
                    // selected and the map settings are reloaded.
                    GuideValidation validation = OfflineManager.buildDownloadState(getContext(), sku, false, index, false, false);

                    return validation;
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(GuideValidation validationStructure) {
                try {
                    if (TripListFragment.this.isActivityGone()) return;
                    // The action goes ahead when every check passed or no route fix is needed. If
                    // every check passed and a route fix is still needed, the download is launched
                    // and the action continues anyway.
                    if (validationStructure != null && (validationStructure.allChecksPassed() || !validationStructure.needsRouteFix())) {
                        if (validationStructure != null && validationStructure.needsRouteFix()) {
                            OfflineManager.launchDownload((BaseMtripActivity) getActivity(), validationStructure.guideName, false, index, false);
                        }

                        // genius starts Trip Genius, the Smart_Order string id opens the activity
                        // switch screen, and any other action, such as setPeriodITV, opens
                        // PeriodTypeDialog.
                        if (action == R.id.genius) {
                            ActivityNavigator.startTripGenius(TripListFragment.this);
                        } else if (action == R.string.Smart_Order) {
                            ActivityNavigator.startActivityClass(TripActivitySwitchActivity.class, true, TripListFragment.this.getActivity());
                        } else {
                            PeriodTypeDialog.show(getChildFragmentManager());
                        }
                    } else if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                        OfflineManager.launchDownload((BaseMtripActivity) getActivity(), validationStructure.guideName, false, index, false);
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.trip_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is built over the shadow view and the root view, and its item clicks go to a
        // TripBannerClickListener for this fragment.
        this.tripBannerDAO = new FabMenu(view.findViewById(R.id.shadowView), view, getContext());
        tripBannerDAO.labelsChangeOnToggle = true;
        this.tripBannerDAO.itemListener = new TripBannerClickListener(this);
        // Both the footer and the empty view start hidden; only CursorLoadTask makes the footer
        // visible.
        this.footerView = view.findViewById(R.id.footerAccommodation);
        this.footerView.setVisibility(View.GONE);
        this.emptyView = view.findViewById(R.id.emptyTripLL);
        this.emptyView.setVisibility(View.GONE);
        this.listView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(this.listView, true, 2, getContext());
        // Two bottom spacings: 70 converted through the display metrics for the last item, and the
        // dip_margin_left_nav dimension for every other item.
        final int headerBottom= (int) CommonUtils.toPixels(70, getResources().getDisplayMetrics());
        final int marginBottom= (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        // NO_POSITION appends this decoration, so the header decoration that CursorLoadTask
        // inserts at index 0 stays ahead of it.
        this.listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemCount = state.getItemCount();
                int pos = parent.getChildAdapterPosition(view);
                // the last item gets extra room so it is not hidden behind the floating button
                if (itemCount > 0 && pos == itemCount-1) {
                    outRect.bottom = headerBottom;
                } else {
                    outRect.bottom = marginBottom;
                }
            }
        }, RecyclerView.NO_POSITION);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                TripListFragment.this.getTripFragment();
            }
        });
        // Gives the floating button its resting constraints before the first page arrives and the
        // footer decision is made.
        updateFooterConstraints();
    }

    /**
     * Resting layout for the floating button when the footer is hidden: its bottom sits
     * md_default_margin above the list's bottom, and its right edge is md_default_margin from the
     * parent. It reads getView, so it must run after the view exists, which holds for its callers
     * onViewCreated and onPostExecute.
     */
    private void updateFooterConstraints() {
        ConstraintLayout layout = (ConstraintLayout) this.getView();
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(R.id.mainFABLL, 4, R.id.recyclerViewList, 4, (int) this.getResources().getDimension(R.dimen.md_default_margin));
        set.connect(R.id.mainFABLL, 2, 0, 2, (int) this.getResources().getDimension(R.dimen.md_default_margin));
        set.applyTo(layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A stored poi key, scoped to TripActivity and the current app name, is removed before the
        // first load. getInstance is called before the static appName is read, the same order used
        // in the two key getters below.
        AppSettings settings = this.session;
        String name = TripActivity.class.getName();
        AppSettings2.getInstance(getContext());
        settings.removeKey("id_poi_key_of_br_" + name + "_" + AppSettings2.appName);
        // The first load does not reload the trip; later loads triggered by data changes do.
        CursorLoadTask loadTask = new CursorLoadTask(false);
        loadTask.execute(new Void[]{});
    }

    @Override
    public final String getCurrentSubjectKey () {
        String imageUrl = TripActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "KY_CURRENT_SUBJECT_" + imageUrl + "_" + AppSettings2.appName;
    }

    @Override
    public final String getPositionKey() {
        String url = TripActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + url + "_" + AppSettings2.appName;
    }

    @Override
    public final void onPlaceSaved(int subjectId, boolean isCopy) {
        if (isCopy) {
            TripViewContract fragment = getTripFragment();
            if (fragment != null) {
                fragment.refresh();
                return;
            }
        }
        TripListFragment.CursorLoadTask loadTask = new TripListFragment.CursorLoadTask(true);
        loadTask.execute(new Void[]{});
    }

    @Override
    public final void onPlaceDeleted() {
        TripListFragment.CursorLoadTask loadTask = new TripListFragment.CursorLoadTask(true);
        loadTask.execute(new Void[]{});
    }

    @Override
    public final void onRefreshRequested() {
        TripListFragment.CursorLoadTask loadTask = new TripListFragment.CursorLoadTask(true);
        loadTask.execute(new Void[]{});
    }

    @Override
    public final void onDatesSelected(int valueAdded, int oldPosition, int newPosition) {
        // The three values are forwarded to the shared task, and the host is asked to refresh
        // after the call.
        ViewUtils.runBooleanTaskAsync((BaseMtripActivity) getActivity(), valueAdded, oldPosition, newPosition);
        getTripFragment().refresh();
    }

    @Override
    public void onValueChanged(int requestCode, int selectionAsInt) {
        if (requestCode == 1042) {
            final int period = selectionAsInt;
            AsyncRunner.runInBackground(new BackgroundTask<Void>() {
                // from BackgroundTask
                public Void compute() throws Exception {
                    return applyPeriod();
                }

                private Void applyPeriod() {
                    try {
                        // The period is saved for the host's current trip; a missing host or trip
                        // lands in the catch and is logged, and CityAreaDialog still opens
                        // afterwards.
                        Trip trip = TripListFragment.this.getTripFragment().getTripInfo();
                        Trip.setCurrentPeriod(period, trip.pk, trip.shareId, SuggestionDao.getInstance(TripListFragment.this.getContext()));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }

                    return null;
                }

                @Override
                public void onResult(Void voidVal) {
                    super.onResult(voidVal);
                    // isAdded is checked rather than isActivityGone before the dialog is shown
                    // from the child fragment manager.
                    if (!TripListFragment.this.isAdded()) return;
                    CityAreaDialog.show(getChildFragmentManager());
                }
            });
        } else if (requestCode == 1043240) {
            if (selectionAsInt == 12111112) {
                SubjectCategoryDialog.showDialog(900000, getChildFragmentManager());
            } else if (selectionAsInt == 12111113) {
                DocumentHelper.showScreen(900001, getActivity(), true, ScreenOrigin.ADD_TO_MY_TRIP_FROM_FAVORITE);
            } else {
                DocumentHelper.showScreen(selectionAsInt, getActivity(), true, ScreenOrigin.ACCOMODATION);
            }
        } else if (requestCode == 1041) {
            if (selectionAsInt == 12111111) {
                ActivityNavigator.openOnMyWayList(-1, getActivity());
            } else if (selectionAsInt == 904320 || selectionAsInt == 12111112) {
                Context context = getActivity();
                // Before the accommodation browser starts, the session data source is set and its
                // subject key is reset to -1. The key follows getCurrentSubjectKey's format, but
                // with the browser's class name in place of TripActivity.
                SessionHolder.getInstance().dataSource = ScreenOrigin.ADD_TO_MY_TRIP;
                AppSettings settings = AppSettings.getInstance(context.getApplicationContext());
                String name = GuideBrowserNearAccomodationListActivity.class.getName();
                AppSettings2.getInstance(context.getApplicationContext());
                settings.putInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName, -1);
                ActivityNavigator.startActivityFromClass(GuideBrowserNearAccomodationListActivity.class, context);
            } else if (selectionAsInt == 12111113) {
                DocumentHelper.showScreen(900001, getActivity(), true, ScreenOrigin.ADD_TO_MY_TRIP_FROM_FAVORITE);
            } else {
                // Any other selection opens that screen directly, with the favorite origin only
                // for 900001.
                DocumentHelper.showScreen(selectionAsInt, getActivity(), true, selectionAsInt == 900001 ? ScreenOrigin.ADD_TO_MY_TRIP_FROM_FAVORITE : ScreenOrigin.ADD_TO_MY_TRIP);
            }
        }
    }

    @Override
    public final void onCategorySelected(int val1, int val2, boolean val3) {
        // The nearby list is opened for the chosen category with the Private_Place title.
        ActivityNavigator.showNearbyPoiFragment(-1, val1, val2, R.string.Private_Place, val3, getChildFragmentManager());
    }

    @Override
    public final void logInfo(int messageId, String id, Object data) {
        if (messageId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            ActivityNavigator.showProviderOwnerDialog(900000, false, getChildFragmentManager(), (BaseMtripActivity) getActivity());
        } else if (messageId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__ && !TextUtils2.isBlank(id)) {
            int pk = Integer.valueOf(id).intValue(); // visitid
            if (pk > 0) {
                if (!isActivityGone()) {
                    TripViewContract fragment = getTripFragment();
                    if (fragment != null) {
                        Trip trip = fragment.getTripInfo();
                        if (trip != null) {
                            // The trip's own period decides below whether accommodation visits or
                            // a single visit are removed.
                            removeVisitAndRefresh(pk, trip.period, true);
                        }
                    }

                }
            } else {
                // A non-positive visit id removes nothing and only reloads the page together with
                // the trip.
                TripListFragment.CursorLoadTask loadTask = new TripListFragment.CursorLoadTask(true);
                loadTask.execute(new Void[]{});
            }

        } else {
            super.logInfo(messageId, id, data);
        }
    }

    /**
     * Returns without doing anything when the view is gone, there is no host, or the host has no
     * trip. Otherwise it removes data in the background, may show a toast, and always reloads the
     * page without reloading the trip.
     */
    public final void removeVisitAndRefresh(final int visitId, final int period, final boolean removeVisit) {
        if (this.isActivityGone()) {
            return;
        }

        TripViewContract fragment = getTripFragment();
        if (fragment == null) {
            return;
        }

        final Trip trip = fragment.getTripInfo();
        if (trip == null) {
            return;
        }

        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
            // from BackgroundTask
            public Boolean compute() throws Exception {
                return removeVisitIfAllowed();
            }

            private Boolean removeVisitIfAllowed() {
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    // For an accommodation period, every accommodation visit of the trip's day is
                    // deleted; otherwise only this visit is removed. The day number comes from the
                    // trip captured above, while the trip pk is read from the host again. An
                    // exception yields false.
                    return PeriodTypeQueries.isAccommodation(dao, period) ? TripVisitDao.deleteAccommodationVisits(trip.dayNumber, getTripFragment().getTripInfo().pk, dao) : TripVisitDao.removeVisit(visitId, trip.dayNumber, period, true, true, TripListFragment.this.getTripFragment().getTripInfo().pk, true, true, dao);
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return false;
            }

            @Override
            public void onResult(Boolean removed) {
                super.onResult(removed);
                if (TripListFragment.this.isActivityGone()) return;
                // The toast appears only when the caller asked for it and the removal reported
                // success; the reload below runs in every case.
                if (removeVisit && removed) {
                    TripHelper.showShortToastRes(R.string.Removed_from_your_itinerary, TripListFragment.this.getActivity());
                }

                TripListFragment.CursorLoadTask loadTask = new TripListFragment.CursorLoadTask(false);
                loadTask.execute(new Void[]{});
            }
        });
    }

    @Override
    public final void logError(int messageId, String id, Object data) {
        if (messageId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            String providerFormLink = "https://www.destination-office.example/ajoutpoi/";
            ActivityNavigator.showWebFragmentPlain("", providerFormLink, false, getChildFragmentManager());
        } else if (messageId == 38) {
            // A blank id skips the rating dialog.
            if (!TextUtils2.isBlank(id)) {
                RateReviewDialog.showRateReview(getChildFragmentManager(), Integer.valueOf(id).intValue(), false);
            }
        } else if (messageId == 1047) {
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public void onResult(Object resultObject) {
                    // The background result is always null, so it is cast to Void for the
                    // superclass.
                    super.onResult((Void) resultObject);
                    TripViewContract fragment = TripListFragment.this.getTripFragment();
                    if (fragment != null) {
                        fragment.refresh();
                    }
                }

                public Object compute() throws Exception {
                    // The reset runs in the background, and the host refresh waits for it in
                    // onResult.
                    TripSettingActivity.resetTripData((BaseMtripActivity) TripListFragment.this.getActivity());
                    return null;
                }
            });

        } else {
            super.logError(messageId, id, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 30 and 3030 refresh the host whatever the result code. 645 starts a route
        // from the returned intent only on RESULT_OK, with the stored end poi id.
        if (requestCode == 30 || requestCode == 3030) {
            getTripFragment().refresh();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 645) {
            MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(this.getContext()), (BaseMtripActivity) this.getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // When arguments exist but have no "num", Bundle.getInt returns 0, so loadPage then
        // receives 1.
        this.pageNumber = args != null ? args.getInt("num") : 1;
        this.isEditMode = args != null && args.getBoolean("isEditMode");
    }

    @Override
    public void onDestroy() {
        // References are dropped so the list, menu and views are not held after destroy. Because
        // listView becomes null, a CursorLoadTask that finishes later takes the early branch and
        // closes its cursors.
        super.onDestroy();
        this.inflater = null;
        if (listView != null) {
            this.listView.reset();
            this.listView = null;
        }
        if (this.tripBannerDAO != null) {
            this.tripBannerDAO.clearReferences();
            this.tripBannerDAO = null;
        }
        this.emptyView = null;
        this.footerView = null;
        this.tripData = null;
    }

    /**
     * Receives cursor 0 of the page and keeps it for the list, since the task does not close it.
     */
    protected abstract TripSectionAdapter createAdapter(Cursor cursor);

    /**
     * Runs on the AsyncTask background thread with pageNumber + 1. It must return at least three
     * cursors, because indexes 0, 1 and 2 are read.
     */
    protected abstract Cursor[] loadPage(int pageIndex);

    /**
     * The trip cursor is already on its first row and is closed after this call returns.
     */
    protected abstract boolean shouldShowFooter(View footerView, Cursor tripCursor);

    /**
     * Receives the three values from onMoreInfo unchanged.
     */
    protected abstract void handleMoreInfo(int poiId, int action, int destYear);
    @Override
    public final TitledItem findHost() {
        return this;
    }

    @Override
    public final String getCategoryKey() {
        return null;
    }

    @Override
    public final String getMunicipalityKey() {
        return null;
    }

    /**
     * Returns the adapter's starting point id, or -1 when the list adapter is not a
     * TripSectionAdapter.
     */
    protected final int getAdapterCount() {
        if (listView.getAdapter() instanceof TripSectionAdapter) {
            return ( (TripSectionAdapter)listView.getAdapter()).findStartingPointId();
        }
        return -1;
    }

    /**
     * Returns a row _ID, not a list position. Order 0 gives -1 and order 1 gives the starting
     * point id. Otherwise it finds the first row whose ZVISIT_ORDER_IN_VIEW equals order, then
     * walks back to the nearest earlier row with a non-negative _ID. For example, with _IDs [5,
     * -1, 7] and the match at row 2, row 1 gives -1 and row 0 gives 5, so 5 is returned. A match
     * at row 0, no match at all, or a different adapter gives -1.
     */
    protected final int findPositionForOrder(final int order) {
        int tentative = -1;
        if (listView.getAdapter() instanceof TripSectionAdapter) {
            TripSectionAdapter adapter = (TripSectionAdapter) listView.getAdapter();
            if (order == 0) {
                return -1;
            } else if (order == 1) {
                return adapter.findStartingPointId();
            }
            Cursor tripCursor = adapter.cursor;
            // The adapter's cursor position is saved before the scan and restored after it, so the
            // list's binding cursor is left where it was.
            adapter.saveCursorPosition();
            tripCursor.moveToPosition(-1);
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                // The scan stops if the cursor has fewer rows than the adapter reports.
                if (!tripCursor.moveToPosition(i)) break;
                int currentOrder = DatabaseAccess.getIntColumn(tripCursor, "ZVISIT_ORDER_IN_VIEW");
                if (currentOrder != order) {
                    continue;
                }

                // walk back to the closest previous row that carries a visit id
                while (((i - 1) >= 0) && (i < tripCursor.getCount())) {
                    i--;
                    tripCursor.moveToPosition(i);
                    tentative = DatabaseAccess.getIntColumn(tripCursor, BaseColumns._ID);
                    if (tentative >= 0) {
                        break;
                    }
                }
                break;
            }
            adapter.restoreCursorPosition();
            return tentative;
        }
        return tentative;

    }
}
