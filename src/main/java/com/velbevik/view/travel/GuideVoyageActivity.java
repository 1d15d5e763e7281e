/*
 * Shows the main voyage as a scrolling list under a picture banner and routes each list callback
 * to TravelHelper, ActivityNavigator or a dialog. loadVoyage is the only data path. It sets
 * pendingFlag, then reads the voyage details, a destinations cursor, the voyage id and two
 * currencies in the background. On the UI thread it either builds the adapter or swaps the new
 * cursor into it. Two local receivers, registered in onResume and removed in onPause, either
 * redraw download rows or call loadVoyage again. The list position is restored only when the
 * adapter is first built, and onDestroy releases the banner, cursor and views.
 */
package com.velbevik.view.travel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.contact.SelectionDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.setting.SettingsContainerFragment;
import com.velbevik.view.fragment.travel.TransportOptionDialog;
import com.velbevik.view.fragment.travel.TravelDestinationDialog;
import com.velbevik.view.travel.menu.MenuPagerAdapter;
import com.velbevik.view.travel.menu.MenuRenderer;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.velbevik.view.travel.slideshow.BannerController;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The main voyage: a banner with the trip pictures and menu links above the list of voyage items
 * (destinations, stays, transports, activities). Row taps go through TravelHelper. Download
 * broadcasts redraw the rows on screen, and voyage broadcasts reload the list.
 */
public class GuideVoyageActivity extends BaseMtripActivity implements VoyageItemsAdapter.VoyageItemsListener,
        TravelDestinationDialog.OnTravelSelectedListener, AddItemDialog.ItemSelectionListener {

    /**
     * While true, the list position is stored when the screen goes away. Opening the voyage
     * loader clears it, so the next voyage starts at the top.
     */
    public boolean scrollSavePending = true;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private BannerController banner;
    private VoyageItemsAdapter adapter;
    /**
     * Stays -1 until a successful loadVoyage stores the main voyage id from result[2].
     */
    private int voyageId = -1;

    /**
     * Both filters match on action only. The receivers are attached through LocalBroadcastManager,
     * so only broadcasts sent within this app's process reach them.
     */
    private final IntentFilter downloadFilter = new IntentFilter("ba1.com.tahiti");
    private final IntentFilter voyageFilter = new IntentFilter("ba7.com.tahiti");

    /**
     * Download progress goes to the holders of the rows on screen.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // pendingFlag is true while loadVoyage runs, so download updates are dropped while the
            // rows are about to be replaced.
            if (isFinishing() || pendingFlag || recyclerView == null) {
                return;
            }
            // Only attached children are visited, so rows scrolled off screen receive no update.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof com.velbevik.view.travel.holder.DownloadHolder) {
                    ((com.velbevik.view.travel.holder.DownloadHolder) holder).onIntentResult(intent);
                }
            }
        }
    };

    /**
     * A full refresh (mode 122) or a voyage update (mode 8) reloads the list.
     */
    private BroadcastReceiver voyageReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // -1 is the default when the extra is missing. It matches neither mode, so a broadcast
            // without fbMode is ignored.
            int fbMode = intent.getIntExtra("fbMode", -1);
            if (!isFinishing() && (fbMode == 122 || fbMode == 8)) {
                // With false, the list is read again from the local database without first
                // fetching from the server.
                loadVoyage(false);
            }
        }
    };

    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        // The layout must be set before the findViewById calls below, or each lookup returns null.
        setContentView(R.layout.guide_voyage_activity);

        banner = new BannerController(this, this);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.mainColor);
        swipeRefresh.setOnRefreshListener(new GuideVoyageRefreshListener(this));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.menuBtn).setOnClickListener(new GuideVoyageClickListener(this));
        findViewById(R.id.settingTv).setOnClickListener(new GuideVoyageAccessListener(this));
        findViewById(R.id.documentsBtn).setOnClickListener(new GuideVoyageDocumentsListener(this));
        findViewById(R.id.myTripsBtn).setOnClickListener(new GuideVoyageTripsListener(this));
        findViewById(R.id.contactBtn).setOnClickListener(new GuideVoyageContactListener(this));

        Intent intent = getIntent();
        if (intent.getBooleanExtra("LOAD_MISC_DATA", false)) {
            VoyageSync.syncTravelJobs(getApplicationContext());
        }
        // FORCE_LOAD_O decides whether loadVoyage first refreshes the voyage from the server. When
        // the extra is absent, only local data is read.
        loadVoyage(intent.getBooleanExtra("FORCE_LOAD_O", false));
        // Called after recyclerView is assigned, because handleNotification posts to it.
        handleNotification(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleNotification(intent);
    }

    /**
     * The notification receivers open this screen with an "fbMode" extra and the extras of that
     * mode. Once the screen is resumed they go to the notification receiver of BaseParseActivity,
     * which shows what the mode asks for.
     */
    private void handleNotification(Intent intent) {
        // A missing fbMode gives -1, so an ordinary launch sends nothing.
        if (intent.getIntExtra("fbMode", -1) != -1) {
            // setPackage keeps the ordered broadcast inside this app. putExtras copies the whole
            // incoming payload, including fbMode.
            final Intent broadcast = new Intent("ba12.com.tahiti").setPackage(getPackageName()).putExtras(intent);
            // post defers the send to a later turn of the UI thread's message loop instead of
            // sending it during this lifecycle callback.
            recyclerView.post(() -> sendOrderedBroadcast(broadcast, null));
        }
    }

    /**
     * A row of the add-item menu (mtrip://add_voyage_items): its form.
     */
    @Override
    public final void onItemSelected(String action) {
        TravelHelper.openAddItemForm(action, getSupportFragmentManager());
    }

    /**
     * Loads the main voyage and its items off the UI thread. With refresh set, the voyage is first
     * fetched again from the server.
     */
    private void loadVoyage(final boolean refresh) {
        // The result array is positional and onResult reads it by index: 0 is the TripDetails, 1
        // the destinations Cursor, 2 the main voyage id, 3 the default currency and 4 the selected
        // currency.
        AsyncRunner.runInBackground(new BackgroundTask<Object[]>() {
            @Override
            public void onPrepare() {
                // Set before the background work starts, so the download receiver ignores
                // broadcasts until onResult clears it.
                pendingFlag = true;
            }

            @Override
            public Object[] compute() throws Exception {
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
                    if (refresh) {
                        // The refresh uses the main voyage id already stored locally, and it
                        // finishes before the reads below.
                        VoyageSync.refreshVoyage(VoyageQueries.getMainVoyageId(dao), true, GuideVoyageActivity.this);
                    }
                    TripDetails details = VoyageQueries.loadMainVoyage(true, true, dao);
                    return new Object[]{details, TripDataHelper.queryDestinations(dao), VoyageQueries.getMainVoyageId(dao),
                            CurrencyInfo.getDefaultCurrency(dao), CurrencyInfo.getSelectedCurrency(dao)};
                } catch (Exception e) {
                    // Any failure, including one during the refresh, gives a null result, which
                    // onResult handles like a missing voyage.
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public void onResult(Object[] result) {
                // Cleared first, so download broadcasts are accepted again on every return path
                // below.
                pendingFlag = false;
                // If the screen went away during the load, the new cursor is closed here because
                // no adapter will take it.
                if (isFinishing() || recyclerView == null) {
                    if (result != null && result[1] != null) {
                        ((Cursor) result[1]).close();
                    }
                    return;
                }
                swipeRefresh.setRefreshing(false);
                // The cursor in result[1], if present, is closed because this branch never shows
                // it.
                if (result == null || result[0] == null) {
                    if (result != null && result[1] != null) {
                        ((Cursor) result[1]).close();
                    }
                    // No main voyage: the voyage loader takes over.
                    ActivityNavigator.openLoadVoyage(true, GuideVoyageActivity.this);
                    return;
                }
                TripDetails details = (TripDetails) result[0];
                // Unboxes the Integer that getMainVoyageId placed in result[2].
                voyageId = (Integer) result[2];
                showBanner(details);
                // The first successful load builds the adapter and restores the saved scroll
                // position. Later loads keep the adapter and the current scroll.
                if (adapter == null) {
                    adapter = new VoyageItemsAdapter(details, GuideVoyageActivity.this, (CurrencyInfo) result[3],
                            (CurrencyInfo) result[4], NumberFormat.getInstance(AppSettings.getLocale(getApplicationContext())),
                            (Cursor) result[1], GuideVoyageActivity.this);
                    recyclerView.setAdapter(adapter);
                    // Index 0 is used as the adapter position and index 1 as the pixel offset of
                    // that row's top. For example, {3, -40} shows row 3 with its top 40 px above
                    // the list's top.
                    float[] scrollState = TravelHelper.loadScrollState(getApplicationContext());
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset((int) scrollState[0], (int) scrollState[1]);
                } else {
                    adapter.voyage = details;
                    adapter.clearCaches();
                    // swapCursor returns the previous cursor, which is closed here. The new cursor
                    // stays with the adapter until releaseCursor in onDestroy.
                    Cursor old = adapter.swapCursor((Cursor) result[1]);
                    if (old != null) {
                        old.close();
                    }
                }
            }
        });
    }

    /**
     * The banner shows the trip name, the menu links and the picture pager, which scrolls on its
     * own when there are two pictures or more.
     */
    private void showBanner(TripDetails details) {
        banner.infoModel = details;
        banner.titleView.setText(details.getTripName());
        banner.yourTripView.setText(details.subtitle);
        // A voyage without tripItem gets an empty group name, so the previous voyage's text does
        // not remain.
        banner.groupNameView.setText(details.tripItem != null ? details.tripItem.name : "");
        MenuRenderer.populate(details.visibleItems, this, banner.menuContainer);
        // The cancel happens before the image check, so a previous voyage's auto-scroll stops even
        // when the new voyage has no images.
        banner.scrollTask.cancel();
        banner.picturePager.setVisibility(details.hasImages() ? View.VISIBLE : View.GONE);
        if (details.hasImages()) {
            banner.picturePager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), details.slides));
            // The task is re-armed: cancelled is cleared and owner is rebound through a
            // WeakReference, which does not keep the banner reachable. It first runs after 10000
            // ms, that is 10 seconds.
            banner.scrollTask.cancelled = false;
            banner.scrollTask.owner = new WeakReference<>(banner);
            banner.handler.postDelayed(banner.scrollTask, 10000);
        }
    }

    /**
     * Opens the destination of a row through TravelHelper.openTripDestination. The arguments keep
     * the order of TravelDestinationDialog.OnTravelSelectedListener.
     */
    public final void openTravelDetail(int viewId, String destSku, boolean openExplorationMap, int itemId, int voyageId,
                                       int dayNumber, int destinationPk, String travelType) {
        // The organized-trip flag is derived from travelType here, so callers pass only the type
        // string.
        TravelHelper.openTripDestination(this, viewId, destSku, openExplorationMap, itemId, voyageId, dayNumber,
                destinationPk, travelType, Voyage.isOrganizedTrip(travelType));
    }

    @Override
    public final void onTravelSelected(int viewId, String code, boolean inSelectionMode, int pk, int voyageId, int day,
                                       int requestedIndex, String travelType) {
        // The names differ but the positions match: inSelectionMode becomes openExplorationMap, pk
        // becomes itemId and requestedIndex becomes destinationPk.
        openTravelDetail(viewId, code, inSelectionMode, pk, voyageId, day, requestedIndex, travelType);
    }

    /**
     * "My trips": the voyage loader.
     */
    public final void openMyTrips() {
        TravelHelper.downloadGuides(this);
    }

    /**
     * The contact menu of the travel agency.
     */
    public final void openContactMenu() {
        ContactMenuDialog.showContactMenu(getSupportFragmentManager());
    }

    /**
     * The travel menu.
     */
    static void openTravelMenu(GuideVoyageActivity activity) {
        ActivityNavigator.startActivityClass(TravelMenuActivity.class, false, activity);
    }

    /**
     * The settings.
     */
    static void openSettings(GuideVoyageActivity activity) {
        SettingsContainerFragment.show(activity.getSupportFragmentManager());
    }

    /**
     * Pull to refresh: the voyage is fetched again.
     */
    static void refreshVoyage(GuideVoyageActivity activity) {
        activity.loadVoyage(true);
    }

    /**
     * The voyage documents, from their first page.
     */
    static void openDocuments(GuideVoyageActivity activity) {
        ActivityNavigator.openVoyageDocuments(0, activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(getApplicationContext());
        // Receivers are active only between onResume and onPause, so broadcasts sent while the
        // screen is paused are not delivered here.
        broadcast.registerReceiver(downloadReceiver, downloadFilter);
        broadcast.registerReceiver(voyageReceiver, voyageFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcast.unregisterReceiver(downloadReceiver);
        broadcast.unregisterReceiver(voyageReceiver);
        // Saving is skipped when no row is laid out, so an empty list keeps the previously saved
        // position.
        if (scrollSavePending && recyclerView != null && recyclerView.getChildCount() > 0) {
            View first = recyclerView.getChildAt(0);
            // getTop is negative when the first row is partly scrolled off. For example, -40 means
            // its top is 40 px above the list's top.
            TravelHelper.saveScrollState(recyclerView.getChildAdapterPosition(first), first.getTop(), getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (banner != null) {
            banner.reset();
            banner = null;
        }
        if (adapter != null) {
            // Releases the cursor the adapter holds. Earlier cursors were closed when they were
            // swapped out in loadVoyage.
            adapter.releaseCursor();
            adapter = null;
        }
        if (recyclerView != null) {
            // Detaching the adapter lets the list drop its view holders before the field is
            // cleared.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        swipeRefresh = null;
        // By this point onPause has already unregistered both receivers.
        downloadReceiver = null;
        voyageReceiver = null;
    }

    @Override
    public final void exitFlow() {
        finish();
    }

    // Voyage item callbacks

    @Override
    public final void onItemAction(View v, VoyageItemsAdapter.DestinationViewHolder viewHolder, int navigationMode) {
        TravelHelper.onTripItemClick(v, viewHolder, navigationMode, this);
    }

    @Override
    public final void onItemSelected(View v, VoyageItemsAdapter.CruiseStopViewHolder viewHolder) {
        TravelHelper.onItemClick(v, viewHolder, this);
    }

    @Override
    public final void onTripClick(View view, VoyageItemsAdapter.TripViewHolder holder) {
        TravelHelper.onOrganizedTripClick(view, holder, this);
    }

    @Override
    public final void onMapChanged(GeoPoint geoPoint) {
        DeepLinkHandler.openMapAtDestination(this, geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * A tap on the progress of a running download: the download screen.
     */
    @Override
    public final void onClose() {
        openDownloadScreen();
    }

    @Override
    public final void onSurveyClick() {
        TravelHelper.showSatisfactionSurvey(this);
    }

    @Override
    public final void showNewTripChoices(int adminRequestId, ArrayList<DeepLink> newTripChoices) {
        SelectionDialog.showSelection(adminRequestId, newTripChoices, false, getSupportFragmentManager());
    }

    @Override
    public final void onItemSelected(DeepLink dl) {
        DeepLinkHandler.handleLink(false, dl, this);
    }

    /**
     * "More options" of a stay: the transport options from the airport to it.
     */
    @Override
    public final void onPositionSelected(int accommodationId) {
        // An id of 0 or below opens nothing.
        if (accommodationId > 0) {
            TransportOptionDialog.showDialog(getSupportFragmentManager(), accommodationId);
        }
    }

    @Override
    public final void onAccommodationClick(int userPoi, int poiId, int offlineMap, int idMTrip, int dayId, boolean mainTrip,
                                           int poiHeaderId, String guideSku, String guideList) {
        TravelHelper.loadPoiData(userPoi, poiId, offlineMap, idMTrip, dayId, mainTrip, poiHeaderId, guideSku, guideList, this);
    }

    @Override
    public final void onToggled(boolean show) {
        // Every toggle reloads from local data, whatever the value of show.
        loadVoyage(false);
    }

    /**
     * The before and after documents rows open the voyage documents on their first page.
     */
    @Override
    public final void onToggle(boolean expanded) {
        ActivityNavigator.openVoyageDocuments(0, this);
    }

    @Override
    public final void onCheckIn(int segmentId, String url) {
        TravelHelper.showGuideHtml(segmentId, url, this);
    }

    @Override
    public final void onShowRoute(Location location, String title) {
        BaseMainMtripActivity.openDirections(this, location, title);
    }

    @Override
    public final void onBookAirport(String guide, int ancillaryId) {
        TravelHelper.showTextPage(this, guide, ancillaryId);
    }

    @Override
    public final void onItemClick(int idm) {
        TravelHelper.openTravelItem(idm, getSupportFragmentManager(), this);
    }

    @Override
    public final void onExcursionClick(int idm, String uri) {
        TravelHelper.showWebPage(idm, uri, this);
    }

    @Override
    public final void onDetailsClick(int idm) {
        TravelHelper.openTravelItem(idm, getSupportFragmentManager(), this);
    }

    @Override
    public final void onMacroMapClick(int idm) {
        ActivityNavigator.openCruiseItineraryMap(idm, true, false, false, this);
    }

    /**
     * Pages fade out while the next one grows into place behind them.
     */
    public static final class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * The smallest scale, which a page reaches at position 1.
         */
        private static final float MIN_SCALE = 0.75f;

        @Override
        public final void transformPage(View view, float position) {
            // position is the page's offset from the centre in page widths; below -1 or above 1
            // the page is fully off screen.
            if (position < -1 || position > 1) {
                view.setAlpha(0f);
            } else if (position <= 0) {
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else {
                view.setAlpha(1 - position);
                // Translating by -position widths cancels the pager's own slide, so the incoming
                // page stays in place underneath the outgoing one.
                view.setTranslationX(view.getWidth() * -position);
                // For example, at position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is
                // 0.5. At position 1 the scale is 0.75 and alpha is 0.
                float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }
}
