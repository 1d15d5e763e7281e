/*
 * Shows the travel menu, a header of pictures or a logo above a list of menu links, both filled
 * from stored settings by a background loader. initGeneratedState builds the layout and starts
 * loader 0; loadItems fills the shared menuData with header slides and visible menu items, and
 * onLoadFinished binds the list and picks the header mode, starting a PagerAutoScroller when there
 * is more than one slide. Tapping a row loads the main voyage in the background and either hands
 * the link to DeepLinkHandler or shows a travelers-only message. Saved journal entries and files
 * returned to onActivityResult both end in applySelection.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.travel.menu.MenuPagerAdapter;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TravelMenuActivity extends BaseMtripActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks, JournalNoteEditDialog.EntrySaveListener,
        AddItemDialog.ItemSelectionListener {
    /**
     * Set in initGeneratedState and cleared in onDestroy; the loader callbacks do nothing while it
     * is null.
     */
    private RecyclerView recyclerView;
    /**
     * Built right after setContentView; onDestroy clears its views so a scroller still queued
     * stops on its next run.
     */
    private PictureHeader header;
    /**
     * The scroller last posted on the header pager, removed before a new one is posted.
     */
    private PagerAutoScroller autoScroller;
    /**
     * Shared between the loader's background thread, which fills slides, flags and visible items,
     * and onLoadFinished, which reads them; set to null in onDestroy.
     */
    private TripDetails menuData = new TripDetails();

    /**
     * Menu header with a picture pager and a client logo
     */
    final class PictureHeader {
        /**
         * Both views are looked up when the header is constructed, so the layout must already be
         * set; initGeneratedState calls setContentView first.
         */
        ViewPager picturePager = (ViewPager) findViewById(R.id.pictureVP);
        ImageView clientLogo = (ImageView) findViewById(R.id.clientLogoIV);

        private PictureHeader() {
            // With touches swallowed, pages only change through PagerAutoScroller or
            // setCurrentItem.
            this.picturePager.setOnTouchListener(TouchConsumer.INSTANCE);
            ViewPager viewPager = this.picturePager;
            viewPager.setPageTransformer(false, new GuideVoyageActivity.DepthPageTransformer());
        }
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object obj) {
        // A null result comes from loadItems when it threw, and is handled the same as an empty
        // list.
        ArrayList<DeepLink> arrayList = (ArrayList) obj;
        // Skips the update once onDestroy has cleared recyclerView or while the activity is
        // finishing.
        if (this.recyclerView != null && !isFinishing()) {
            // An empty or failed load clears the list and opens the load-voyage screen instead of
            // showing an empty menu.
            if (arrayList == null || arrayList.isEmpty()) {
                this.recyclerView.setAdapter(null);
                ActivityNavigator.openLoadVoyage(true, this);
            } else {
                this.recyclerView.setAdapter(new MenuAdapter(arrayList, (byte) 0));
            }
            PictureHeader pictureHeader = this.header;
            if (pictureHeader != null) {
                // Both header views start hidden; exactly one of the three branches below makes
                // one of them visible.
                pictureHeader.picturePager.setVisibility(View.GONE);
                pictureHeader.clientLogo.setVisibility(View.GONE);
                // Logo mode: loadItems sets needsUpdate when it puts the group picture in as the
                // single slide at key 0; that slide is drawn in the logo view, or the default icon
                // if key 0 holds nothing.
                if (this.menuData != null && this.menuData.needsUpdate && this.menuData.hasImages()) {
                    ImageFragment.ImageArgs imageArgs = this.menuData.slides.get(0);
                    pictureHeader.clientLogo.setVisibility(View.VISIBLE);
                    if (imageArgs == null) {
                        pictureHeader.clientLogo.setBackgroundResource(R.drawable.medium_client_icon);
                    } else {
                        // Loads the picture by name and url into the logo, using the app's
                        // graphics directory as its cache.
                        ImageLoader.loadWithCacheDir(imageArgs.pictureName, imageArgs.url, pictureHeader.clientLogo, StoragePaths.getInstance(pictureHeader.clientLogo.getContext()).getGraphicsDir());
                    }
                } else if (this.menuData == null || !this.menuData.hasImages()) {
                    pictureHeader.clientLogo.setBackgroundResource(R.drawable.medium_client_icon);
                    pictureHeader.clientLogo.setVisibility(View.VISIBLE);
                } else {
                    // Pager mode: the header pictures become pages, starting from the first.
                    pictureHeader.picturePager.setVisibility(View.VISIBLE);
                    SparseArray<ImageFragment.ImageArgs> sparseArray = this.menuData.slides;
                    pictureHeader.picturePager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager(), sparseArray));
                    pictureHeader.picturePager.setCurrentItem(0);
                    // Removes the scroller from an earlier load so two runnables never advance the
                    // same pager.
                    if (this.autoScroller != null) {
                        pictureHeader.picturePager.removeCallbacks(this.autoScroller);
                        this.autoScroller = null;
                    }
                    // Auto-scroll starts only with two or more slides, its first move 10 seconds
                    // after binding; with 3 slides the pages go 1, 2, then back to 0.
                    if (sparseArray != null && sparseArray.size() > 1) {
                        this.autoScroller = new PagerAutoScroller(pictureHeader, (byte) 0);
                        pictureHeader.picturePager.postDelayed(this.autoScroller, 10000);
                    }
                }
            }
        }
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<DeepLink>> onCreateLoader(int i, Bundle bundle) {
        // AsyncTaskLoader runs loadInBackground off the main thread and delivers the returned list
        // to onLoadFinished.
        return new androidx.loader.content.AsyncTaskLoader(this) {

            @Override
            public final Object loadInBackground() {
                return loadItems();
            }

            // Fills menuData in three steps: header pictures from settings, a fallback logo from
            // the current group, then the visible menu items; any exception is reported and gives
            // null.
            private ArrayList<DeepLink> loadItems() {
                boolean hasHeaderPictures;
                try {
                    AppSettings instance = AppSettings.getInstance(TravelMenuActivity.this.getApplicationContext());
                    String string = instance.getString("KEY_LOGIN_MOBILE_HEADER_PICTURES", "");
                    // A blank value or the empty JSON array "[]" in any case means no header
                    // pictures; anything else is parsed as a JSON array, and a parse error ends in
                    // the catch.
                    if (TextUtils2.isBlank(string) || "[]".equalsIgnoreCase(string)) {
                        hasHeaderPictures = false;
                    } else {
                        hasHeaderPictures = true;
                    }
                    if (hasHeaderPictures) {
                        TravelMenuActivity.this.menuData.setImages(new org.json.JSONArray(string));
                    }
                    TravelMenuActivity.this.menuData.loaded = false;
                    GroupInfo loadCurrentGroup = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(TravelMenuActivity.this.getApplicationContext()));
                    // The group picture is used only when a group exists, its pictureUrl is not
                    // blank and no header picture was loaded; for example setting "[]" with a
                    // group that has a pictureUrl takes the else branch, while a null group takes
                    // this one.
                    if (loadCurrentGroup == null || ((hasHeaderPictures && TravelMenuActivity.this.menuData.hasImages()) || TextUtils2.isBlank(loadCurrentGroup.pictureUrl))) {
                        // loaded becomes true here unless header pictures were found and parsed
                        // into images.
                        if (!hasHeaderPictures || !TravelMenuActivity.this.menuData.hasImages()) {
                            TravelMenuActivity.this.menuData.loaded = true;
                        }
                    } else {
                        // The group picture replaces any slides with a single logo entry at key 0,
                        // which onLoadFinished picks up through needsUpdate.
                        SparseArray<ImageFragment.ImageArgs> sparseArray = new SparseArray<>();
                        ImageFragment.ImageArgs imageArgs = new ImageFragment.ImageArgs();
                        imageArgs.pictureName = FileUtil.fileNameFromUrl(loadCurrentGroup.pictureUrl);
                        imageArgs.url = loadCurrentGroup.pictureUrl;
                        imageArgs.isLogo = true;
                        sparseArray.put(0, imageArgs);
                        TravelMenuActivity.this.menuData.needsUpdate = true;
                        TravelMenuActivity.this.menuData.slides = sparseArray;
                    }
                    Context applicationContext = TravelMenuActivity.this.getApplicationContext();
                    // The voyage list stores the menu items it loads under one key, as
                    // {"voyage_list_menu_items_<id>": [...]}, and keeps only the last list.
                    org.json.JSONObject menuLists = new org.json.JSONObject(TextUtils2.defaultIfBlank(
                            AppSettings.getInstance(applicationContext).getStringPersistent("KEY_MENU_ITEMS_LIST", ""), "{}"));
                    // Only the first key's array is read; an empty object, or a value that is not
                    // an array, skips loadVisibleItems and the visible items are returned as they
                    // were.
                    org.json.JSONArray menuItems = menuLists.length() > 0 ? menuLists.optJSONArray(menuLists.keys().next()) : null;
                    if (menuItems != null && menuItems.length() > 0) {
                        // The second flag is true only when a current group exists and has contact
                        // info; the other flags are fixed.
                        TravelMenuActivity.this.menuData.loadVisibleItems(false, loadCurrentGroup != null && loadCurrentGroup.hasContactInfo(), true, false, false, true, menuItems, false, applicationContext);
                    }
                    return TravelMenuActivity.this.menuData.visibleItems;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // forceLoad makes every start of the loader run loadInBackground again, since
                // AsyncTaskLoader does not begin a load on its own.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        if (this.recyclerView != null && !isFinishing()) {
            // Drops the adapter so the list no longer refers to the loader's data.
            this.recyclerView.setAdapter(null);
        }
    }

    @Override
    public final void onEntrySaved(String journalEntryId, boolean showUploadingMessage) {
        applySelection(journalEntryId);
    }

    /**
     * Shared by onEntrySaved and importFile: the id becomes the main journal, then the trip or map
     * screen is opened with flag false.
     */
    private void applySelection(String journalEntryId) {
        Journal.setMainJournal(journalEntryId, SuggestionDao.getInstance(getApplicationContext()));
        ActivityNavigator.openTripOrMap(false, this);
    }

    /**
     * A row of the add-item menu (mtrip://add_voyage_items): its form.
     */
    @Override
    public final void onItemSelected(String action) {
        TravelHelper.openAddItemForm(action, getSupportFragmentManager());
    }

    @Override
    public final void exitFlow() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes late loader callbacks, which check recyclerView, return early, and
        // clearing picturePager stops PagerAutoScroller on its next run.
        this.menuData = null;
        this.recyclerView = null;
        if (this.header != null) {
            this.header.clientLogo = null;
            this.header.picturePager = null;
        }
        this.header = null;
        // Loader id 0 matches the one started in initGeneratedState.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 81 takes its Uri from the result intent and is skipped
        // without one; request 84 reads the camera image Uri.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 81) {
                if (intent != null) {
                    importFile(intent.getData());
                }
            } else if (requestCode == 84) {
                importFile(CommonUtils.getCameraImageUri(getApplicationContext()));
            }
        }
    }

    /**
     * Imports the Uri as a media entry of the main journal off the main thread, then selects the
     * returned entry.
     */
    private void importFile(final Uri uri) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public final void onPrepare() {
                // Message 143 is posted before the import and again with its result, each time
                // only while the activity is not finishing.
                if (!TravelMenuActivity.this.isFinishing()) {
                    TravelMenuActivity.this.postEmptyMessage(143);
                }
            }

            @Override
            public final void onResult(Object obj) {
                JournalEntry journalEntry = (JournalEntry) obj;
                if (!TravelMenuActivity.this.isFinishing()) {
                    TravelMenuActivity.this.postMessageWithArg(143);
                    TravelMenuActivity.this.applySelection(journalEntry.remoteId);
                }
            }

            @Override
            public final Object compute() throws Exception {
                Thread.sleep(1500);
                // The entry is built from the Uri and the main journal's localId, loadMainJournal
                // being called with true, then imported from the same Uri; its remoteId is what
                // onResult selects.
                return JournalEntryQueries.importMediaEntry(new JournalEntry(uri, 1, Journal.loadMainJournal(true, SuggestionDao.getInstance(TravelMenuActivity.this.getApplicationContext())).localId, TravelMenuActivity.this), uri, true, true, SuggestionDao.getInstance(TravelMenuActivity.this.getApplicationContext()), TravelMenuActivity.this);
            }
        });
    }

    @Override
    public final void onLocationFound(int requestCode, Location location) {
        super.onLocationFound(requestCode, location);
        // Only request code 788 opens the map, at the found location's latitude and longitude;
        // other codes only reach the base class.
        if (requestCode == 788) {
            DeepLinkHandler.openMapAtDestination(this, location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.travel_menu_activity);
        this.header = new PictureHeader();
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(this.recyclerView, false, 4, getApplicationContext());
        // Starts loader 0 with this activity as callbacks, or reconnects to it if it already
        // exists; onCreateLoader builds it the first time.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Moves the header pager to the next picture every 10 seconds, wrapping back to the first one.
     */
    static final class PagerAutoScroller implements Runnable {
        /**
         * Index of the next page to show; it starts at 1 because the pager is set to page 0 when
         * the scroller is posted.
         */
        private int page = 1;
        /**
         * Held weakly so a queued runnable does not keep the header, and through it the activity,
         * alive.
         */
        private final WeakReference<PictureHeader> headerRef;

        /**
         * The byte argument is not used; this only forwards to the private constructor.
         */
        PagerAutoScroller(PictureHeader pictureHeader, byte b) {
            this(pictureHeader);
        }

        private PagerAutoScroller(PictureHeader pictureHeader) {
            this.headerRef = new WeakReference<>(pictureHeader);
        }

        @Override
        public final void run() {
            PictureHeader pictureHeader = this.headerRef.get();
            if (pictureHeader != null) {
                ViewPager viewPager = pictureHeader.picturePager;
                if (viewPager != null) {
                    // Removing itself first keeps this runnable from being queued on the pager
                    // twice.
                    viewPager.removeCallbacks(this);
                    PagerAdapter adapter = viewPager.getAdapter();
                    if (adapter != null) {
                        int count = adapter.getCount();
                        // With fewer than two pages, or with no header, pager or adapter, it stops
                        // without posting again.
                        if (count >= 2) {
                            // With 3 pages, runs move to 1 and then 2; the third run sees page 3
                            // >= 3, jumps to 0 without animation, and page becomes 1 again.
                            if (this.page >= count) {
                                this.page = 0;
                                viewPager.setCurrentItem(0);
                            } else {
                                viewPager.setCurrentItem(this.page, true);
                            }
                            this.page++;
                            viewPager.postDelayed(this, 10000);
                        }
                    }
                }
            }
        }
    }

    public final class MenuAdapter extends RecyclerView.Adapter {
        private final ArrayList<DeepLink> items;

        private TravelMenuActivity getOuterActivity() {
            return TravelMenuActivity.this;
        }

        /**
         * The byte argument is not used; this only forwards the list to the private constructor.
         */
        MenuAdapter(ArrayList arrayList, byte b) {
            this(arrayList);
        }

        private MenuAdapter(ArrayList<DeepLink> arrayList) {
            this.items = arrayList;
        }

        final DeepLink getItem(int i) {
            // Out-of-range positions or a null list give null, which the callers below treat as no
            // item.
            if (i >= 0 && this.items != null && i < this.items.size()) {
                return this.items.get(i);
            }
            return null;
        }

        @Override
        public final long getItemId(int i) {
            DeepLink item = getItem(i);
            if (item != null) {
                // Item ids come from the DeepLink's id; a missing item reports -1.
                return item.id;
            }
            return -1;
        }

        @Override
        public final int getItemCount() {
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MenuItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_dialog_icon_text_row, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            MenuItemHolder menuItemHolder = (MenuItemHolder) viewHolder;
            DeepLink item = getItem(i);
            if (item != null) {
                // Keeps the bound position so onClick can look the item up again when the row is
                // tapped.
                menuItemHolder.position = i;
                // The title is the translation for the language of the helper's locale; the icon
                // is a symbol drawn in the ancillaries font set up in MenuItemHolder.
                menuItemHolder.titleView.setText(item.getTranslation(getOuterActivity().getHelper().locale.getLanguage()));
                menuItemHolder.iconView.setText(item.symbol);
            }
        }

        final class MenuItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView iconView;
            public int position;
            public final TextView titleView;

            public MenuItemHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.itemBtn1);
                Context context = view.getContext();
                this.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.darkGreyColor));
                this.iconView = (TextView) view.findViewById(R.id.iconITV);
                this.iconView.setTypeface(Typefaces.getAncillariesFont(context));
                this.iconView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.mainColor));
                view.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                // The item is taken when the click happens, before the background work, and stays
                // fixed for onResult.
                final DeepLink item = MenuAdapter.this.getItem(this.position);
                AsyncRunner.runInBackground(new BackgroundTask() {

                    @Override
                    public final Object compute() throws Exception {
                        return loadDetails();
                    }

                    @Override
                    public final void onResult(Object obj) {
                        TripDetails tripDetails = (TripDetails) obj;
                        super.onResult(tripDetails);
                        if (!TravelMenuActivity.this.isFinishing()) {
                            // A role that is not traveler blocks items that are not browsable and
                            // shows the travelers-only message instead.
                            if (tripDetails != null && TravelerInfo.isNotTravelerRole(tripDetails.role)) {
                                if (item != null && !item.isBrowsable()) {
                                    TravelHelper.showTravelersOnlyMessage(TravelMenuActivity.this);
                                    return;
                                }
                            }
                            // Otherwise the link is handled, with true only when details loaded
                            // and the role is not traveler; if loadDetails failed, the link still
                            // opens with false.
                            if (item != null) {
                                DeepLinkHandler.handleLink(tripDetails != null && TravelerInfo.isNotTravelerRole(tripDetails.role), item, TravelMenuActivity.this);
                            }
                        }
                    }

                    private TripDetails loadDetails() {
                        try {
                            // Loads the main voyage with both flags false; any exception is
                            // reported and yields null.
                            return VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(TravelMenuActivity.this.getApplicationContext()));
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                            return null;
                        }
                    }
                });
            }
        }
    }
}
