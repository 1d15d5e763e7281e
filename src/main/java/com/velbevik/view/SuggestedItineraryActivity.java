/*
 * Shows a scrolling list with a section for the user's current trip and a section of suggested
 * itinerary templates, and sends taps on those rows to trip planning screens. A loader built in
 * onCreateLoader reads the trip list and the templates through SuggestionDao into flat
 * ItineraryItem rows, each tagged with a view type. ItineraryAdapter maps each view type to one of
 * the holder classes, which bind the row and handle its taps. Start and end dates are held in the
 * activity fields startDate and endDate: the background task in initGeneratedState fills them from
 * the current trip, onDateSelected changes them, and NoItineraryHolder both reads and writes them.
 * Sync broadcasts received between onResume and onPause restart the loader and drive the refresh
 * spinner, and the first visible row is saved on pause and restored after the next load.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.StartPlanningDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * suggestions of trips including users trips and suggested
 */
public class SuggestedItineraryActivity extends BaseMtripActivity implements AbsListView.OnScrollListener,

            androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<SuggestedItineraryActivity.ItineraryItem>>, ValueChangeListener,
            FragmentCallbacks.ProgressCallback, StartPlanningDialog.StartPlanningListener,
            LoginSelectionFragment.SelectionListener {

    
    /**
     * Set only by exitFlow, just before GuideActivity opens. Once it is true, onPause stops saving
     * the scroll position, so the key that exitFlow just removed is not written back.
     */
    private boolean guideOpened;
    /**
     * Trip dates in milliseconds, shared by the background task, the date card binding,
     * NoItineraryHolder and onDateSelected. A value below 1 counts as unset; when either date is
     * unset, binding the date card replaces both with now and now plus two days.
     */
    private long startDate;
    private long endDate;
	/**
	 * Package-private so the static sync helpers can read it. onDestroy sets it to null, which is
	 * why the click handler, the sync receiver, startSync and the background task's result
	 * callback test it before use.
	 */
	SwipeRefreshLayout swipeRefresh;
    /**
     * Reset and set to null in onDestroy. onLoadFinished and onLoaderReset do nothing while it is
     * null, so a load that finishes after destruction is dropped.
     */
    private StickyListHeadersRecyclerGridView itineraryList;

    /**
     * Month-day format built in initGeneratedState and set to null in onDestroy. ItineraryHolder's
     * constructor formats the current trip's date range with it, so those holders can only be
     * created while it is set.
     */
    private DateFormat dateFormat;

    /**
     * One row of the flat list. viewType selects the layout: 0 is a section header, -1001 the date
     * card shown when the trip list is empty, -442 the user's trip and -443 a suggested template.
     * Which other fields are filled depends on that type; headers and the date card carry only a
     * title and an id.
     */
    public static final class ItineraryItem {
        public int viewType;
        public String title;
        public int id;

        public int photoId;
        public String photoUrl;

        public String ownerName;
        /**
         * For template rows, read from the column named ztrip_zidshare. Binding copies it into
         * SuggestedItemHolder.itemId, and a tap passes that value to Trip.setTemplateShare.
         */
        public int shared;

        /**
         * For template rows, read from column 2. Binding leaves the duration text empty when this
         * is 0 or less.
         */
        public long duration;
        public String theme;
        public String description;
    }


    /**
     * Serves the loader's list by position, with no section data of its own. Each row's viewType
     * picks the holder, and type-0 rows are reported as headers through isHeaderPosition. The list
     * is kept by reference, and onLoadFinished builds a new adapter for every load instead of
     * updating an old one.
     */
    final class ItineraryAdapter extends RecyclerView.Adapter implements SectionedAdapter {
        private final ArrayList<ItineraryItem> items;
        // owning activity, reached by the click listener
        final SuggestedItineraryActivity activity = SuggestedItineraryActivity.this;
        /**
         * Private, so the only instances are the ones onLoadFinished creates for each finished
         * load.
         */
        private ItineraryAdapter(final ArrayList<ItineraryItem> items) {
            super();
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                final ViewGroup parent, final int viewType) {

            // Every branch inflates with attachToRoot false, because RecyclerView attaches the
            // returned view itself. Any type not matched explicitly falls to the template layout,
            // including -443 and the -1 that getItemViewType returns for a missing row.
            final RecyclerView.ViewHolder viewHolder;
            if(viewType == -1001) {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new NoItineraryHolder(inflater.inflate(
                        R.layout.guide_suggested_no_user_iti,
                        parent,
                        false));
            } else if(viewType == 0) {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new HeaderHolder(inflater.inflate(
                        R.layout.guide_suggested_iti_list_hearder,
                        parent,
                        false));
            } else if(viewType == -442) {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new ItineraryHolder(inflater.inflate(
                        R.layout.guide_suggested_itit_itinerary_items,
                        parent,
                        false));
            } else if(viewType == -441) {
                // Type -441 inflates with the parent's context and uses a bare holder. The upgrade
                // button is made visible and given its listener once per created view, which is
                // why onBindViewHolder returns early for this type.
                final View v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(
                                R.layout.guide_suggested_itit_itinerary_items_buy_sugg,
                                parent, false);

                final View upgradeBtn = v
                        .findViewById(R.id.upgradeBtn);
                upgradeBtn.setVisibility(View.VISIBLE);
                upgradeBtn.setOnClickListener(new SuggestionProfileClickListener(this));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
                viewHolder = new RecyclerView.ViewHolder(v) {};
            } else {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new SuggestedItemHolder((inflater.inflate(
                        R.layout.guide_suggested_itit_suggested_items,
                        parent,
                        false)));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {

            // The type is looked up again by position rather than read from the holder, so this
            // branch matches the choice onCreateViewHolder made for the same row.
            final int viewType = getItemViewType(position);

            if(viewType == -441) {
                return;
            }
            if(viewType == -1001) {
                final NoItineraryHolder holder = (NoItineraryHolder) _holder;
                long startDayL   = SuggestedItineraryActivity.this.startDate;
                long endDayL     = SuggestedItineraryActivity.this.endDate;

                    final Context context = getApplicationContext();
                    final Calendar cal = Calendar.getInstance();

                    // Either date below 1 resets both. For example, if startDate is 0 and endDate
                    // is already set, the card shows now and now plus two days, and the set end
                    // date is replaced.
                    if(startDayL < 1 || endDayL < 1) {
                        holder.startDate = cal.getTimeInMillis();
                        cal.add(Calendar.DATE, 2);
                        holder.endDate   = cal.getTimeInMillis();
                    } else  {
                        holder.startDate   = startDayL;
                        holder.endDate     = endDayL;
                    }


                // Writing the shown dates back means the date pickers and createYourItineraryBtn
                // later work with exactly the dates on screen, and the next bind does not change
                // them again.
                SuggestedItineraryActivity.this.startDate = holder.startDate;
                SuggestedItineraryActivity.this.endDate = holder.endDate;

                // The calendar is reset to each date before formatting. The day pattern is fixed
                // at "dd", while the month-year and weekday patterns come from string resources.
                // Each result is upper-cased in the default locale.
                cal.setTimeInMillis(holder.startDate);
                final Date d = cal.getTime();
                final String pattern = "dd";
                final String pattern2 = getString(R.string.MMM_y);
                final String pattern3 = getString(R.string.EEEE);
                final Locale locale = Locale.getDefault();
                holder.arrivalDayView.setText(LocalDateFormats.formatWithPattern(pattern, d.getTime(),
                        context).toUpperCase(locale));
                holder.arrivalMonthView.setText(LocalDateFormats.formatWithPattern(pattern2, d.getTime(),
                        context).toUpperCase(locale));
                holder.arrivalWeekdayView.setText(LocalDateFormats.formatWithPattern(pattern3, d.getTime(),
                        context).toUpperCase(locale));

                cal.setTimeInMillis(holder.endDate);
                final Date d2 = cal.getTime();
                holder.departureDayView.setText(LocalDateFormats.formatWithPattern(pattern, d2.getTime(),
                        context).toUpperCase(locale));
                holder.departureMonthView.setText(LocalDateFormats.formatWithPattern(pattern2, d2.getTime(),
                        context).toUpperCase(locale));
                holder.departureWeekdayView.setText(LocalDateFormats.formatWithPattern(pattern3, d2.getTime(),
                        context).toUpperCase(locale));
                // Each of the six text views is asked to redraw after all its text has been set.
                holder.departureDayView.invalidate();
                holder.departureMonthView.invalidate();
                holder.departureWeekdayView.invalidate();

                holder.arrivalDayView.invalidate();
                holder.arrivalMonthView.invalidate();
                holder.arrivalWeekdayView.invalidate();

            } else if(viewType == 0) {
                final HeaderHolder holder = (HeaderHolder) _holder;
                // Blank titles give empty text. Non-blank titles are upper-cased with the
                // no-argument toUpperCase, which uses the default locale.
                final ItineraryItem section = getItemAt(position);

                final String t = section.title;
                if(!TextUtils2.isBlank(t)) {
                    holder.titleView.setText(t.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
            } else if(viewType == -442) {
                // The user's trip row loads its photo from item.photoUrl. A null title is shown as
                // empty text instead of passing null to setText.
                final ItineraryHolder holder = (ItineraryHolder) _holder;
                final ItineraryItem item = getItemAt(position);

                ImageLoader.loadImage(item.photoUrl, holder.photoView, false);

                final String title = item.title;
                holder.titleView.setText(TextUtils2.emptyIfNull(title));
                holder.itineraryId = item.id;
            } else if(viewType == -443) {
                final SuggestedItemHolder holder = (SuggestedItemHolder) _holder;
                final ItineraryItem item = getItemAt(position);

                // A second URL is built through ImageUrls only when photoId is positive; otherwise
                // null is passed next to item.photoUrl. The load uses the pictures directory from
                // StoragePaths as its cache.
                String imageUrl = null;
                if(item.photoId > 0) {
                    imageUrl = ImageUrls.imageUrl(item.photoId,item.photoUrl);
                }
                final StoragePaths storagePaths = StoragePaths.getInstance(
                        SuggestedItineraryActivity.this.getApplicationContext()
                );
                ImageLoader.loadWithCacheDir(
                        item.photoUrl,
                        imageUrl,
                        holder.photoView,
                        storagePaths.getPicturesDir()
                );

                final String title = item.title;
                holder.titleView.setText(TextUtils2.emptyIfNull(title));
                final long duration = item.duration;
                // A positive duration is formatted by formatElapsed into the Duration string; 0 or
                // less leaves the view visible with empty text. The theme line is handled
                // differently: it is hidden with GONE when the theme is null or empty.
                if(duration > 0){
                	final String s = LocalDateFormats.formatElapsed(getApplicationContext(),duration);
                	holder.durationView.setText(getString(R.string.Duration_tow_points__STRING,s));
                } else {
                	holder.durationView.setText("");
                }
                final String theme = item.theme;
                if(theme != null && theme.length()>0) {
                	holder.themeView.setVisibility(View.VISIBLE);
                	holder.themeView.setText(getString(R.string.Topic_tow_points__STRING,theme));
                } else {
                	holder.themeView.setVisibility(View.GONE);
                }
                ViewUtils.setTextOrHide(holder.descriptionView,item.description);

                // These holder fields are filled from shared and ownerName. itemId is what the
                // holder's onClick passes to Trip.setTemplateShare and what logEvent reports.
                holder.itemId = item.shared;
                holder.imageUrl = item.ownerName;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A position outside the list gives -1. onCreateViewHolder turns -1 into the template
            // layout, and onBindViewHolder matches none of its branches for it.
            final ItineraryItem item = getItemAt(position);
            if(item == null) {
                return -1;
            }
            return item.viewType;
        }

        @Override
        public long getItemId(int position) {
            // Missing rows report -1. Every header uses id 0 and the date card uses -1001, so ids
            // are not unique across the list.
            final ItineraryItem item = getItemAt(position);
            if(item != null) {
                return item.id;
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return this.items != null ? this.items.size() : 0;
        }

        /**
         * Any position outside 0 to size minus 1, or a null list, gives null instead of throwing,
         * and callers check for that null.
         */
        private ItineraryItem getItemAt(final int position) {
            if(position >= 0 && this.items != null &&
                    position < this.items.size()) {
                return this.items.get(position);
            }
            return null;
        }

        /**
         * True only for type-0 rows, which are the section titles added by the loader.
         */
        @Override
        public boolean isHeaderPosition(final int position) {
            final int viewType = this.getItemViewType(position);
            return (viewType == 0);
        }

        /**
         * No separate header views are built: this returns -1, createHeaderViewHolder returns null
         * and bindHeaderViewHolder is empty. Header rows are bound like any other row, as type 0
         * in onBindViewHolder.
         */
        @Override
        public long getHeaderId(final int position) {
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup parent) {
            return null;
        }

        @Override
        public void bindHeaderViewHolder(
                final RecyclerView.ViewHolder holder,
                final int position) {

        }

        @Override
        public boolean isStickyEnabled() {
            return true;
        }

        /**
         * The grid uses one span here. Each adapter position is treated as its own section, with
         * its in-section index equal to the position, so both mappings are the identity.
         */
        @Override
        public int getSpanCount() {
            return 1;
        }

        @Override
        public int getSectionForPosition(int adapterPosition) {
            return adapterPosition;
        }

        @Override
        public int getItemIndexInSection(int adapterPosition) {
            return adapterPosition;
        }

        @Override
        public long getItemHeaderType(int position) {
            return -1;
        }

    }


    /**
     * A suggested template row. A tap stores the template choice on a background thread and then
     * opens the trip or the map.
     */
    final class SuggestedItemHolder extends RecyclerView.ViewHolder
            implements  View.OnClickListener {

        public final TextView titleView;
        public final TextView durationView;
        public final TextView themeView;
        public final TextView descriptionView;
        public final ImageViewWithCallBack photoView;

        /**
         * Both fields are set in onBindViewHolder; onClick and logEvent read itemId.
         */
        public int itemId;
        public String imageUrl;

        public SuggestedItemHolder(final View v) {
            super(v);
            v.setOnClickListener(this);
            this.titleView = (TextView) v
                    .findViewById(R.id.titleNameTV);
            this.durationView = (TextView) v
                    .findViewById(R.id.durationTV);
            this.themeView = (TextView) v
                    .findViewById(R.id.themeTV);
            this.descriptionView = (TextView) v
                    .findViewById(R.id.descriptionTV);

            this.photoView = (ImageViewWithCallBack) v
                    .findViewById(R.id.photoIV);
            // If the image fails to load, the bitmap is cleared and the default destination
            // background is shown, so the row keeps a visible picture area instead of an empty
            // slot.
            this.photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {

                }

                @Override
                public boolean onLoadFailure() {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);

                    photoView
                            .setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });
        }


        @Override
        public void onClick(final View v) {

        	// Clicks are dropped while swipeRefresh.isRefreshing() is true. A missing refresh layout does not
        	// block them.
        	if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
        		return ;        		
        	}

            // logEvent runs on the main thread before the background work starts, so the tap is
            // logged whether or not that work succeeds.
            logEvent();

            AsyncRunner.runInBackground(new BackgroundTask<Void>() {

                @Override
                public Void compute() throws Exception {

                    // Runs on the background thread, with the itemId that the holder holds when
                    // compute executes.
                    Trip.setTemplateShare(
                            itemId,
                            SuggestionDao.getInstance(getApplicationContext())
                    );
                    return null;
                }

                @Override
                public void onResult(final Void void1) {
                    super.onResult(void1);
                    // Navigation is skipped if the activity began finishing while the background
                    // work ran.
                    if(!isFinishing()) {
                        ActivityNavigator.openTripOrMap(false,
                                SuggestedItineraryActivity.this);
                    }
                }
            });
        }


        private void logEvent() {
            // The event sends the template id as item_id and the fixed category "itinerary" under
            // the name "view_item".
            final Bundle params = new BundleBuilder()
                    .putInt("item_id", this.itemId)
                    .putString("item_category",
                            "itinerary").bundle;

            AnalyticsHelper.logEvent2(getApplicationContext(), "view_item",
                    params);

        }

    }

    /**
     * Row for the user's current trip. Its constructor fills the date range once, and a tap goes
     * either to the trip or to date selection.
     */
    final class ItineraryHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public int itineraryId;

        public final ImageViewWithCallBack photoView;
        public final TextView visitView;
        public final TextView titleView;

        public ItineraryHolder(final View v) {
            super(v);
            v.setOnClickListener(this);
            this.titleView = (TextView) v
                    .findViewById(R.id.titleNameTV);
            this.visitView = (TextView) v
                    .findViewById(R.id.visitTV);

            // The current trip is read through SuggestionDao while the view is being created, not
            // on bind. visitView is set only when both days are positive; for example, a start day
            // with an end day of 0 leaves the text as the layout defines it.
            final Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext()));

            final long dr1 = trip.getStartDay();
            final long dr2 = trip.getEndDay();
            if(dr1 > 0 && dr2 > 0) {
                final String startStr = SuggestedItineraryActivity.this.dateFormat.format(dr1);
                final String endStr = SuggestedItineraryActivity.this.dateFormat.format(dr2);
                this.visitView.setText(String.format("%s - %s", startStr, endStr));
            }

            this.photoView = (ImageViewWithCallBack) v
                    .findViewById(R.id.photoIV);
            this.photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {

                }

                @Override
                public boolean onLoadFailure() {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);

                    photoView
                            .setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });

        }


        @Override
        public void onClick(final View v) {

            // The current trip is read again on each tap. If it has dates, the trip or map opens;
            // otherwise the schedule fragment opens with false and a -1 date.
            final Trip item = Trip.getCurrent(SuggestionDao.getInstance(getApplicationContext()));
            if(item.hasDates()) {
                ActivityNavigator
                        .openTripOrMap(true, SuggestedItineraryActivity.this);
            } else {
                ActivityNavigator.showScheduleFragment(false,
                        -1L, getSupportFragmentManager());
            }
        }
    }

    /**
     * Date card shown when the trip list is empty. Its startDate and endDate start at -1 and are
     * set on every bind from the activity fields or from the defaults.
     */
    public final class NoItineraryHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView arrivalDayView;
        final TextView departureDayView;
        final TextView departureMonthView;
        final TextView arrivalMonthView;
        final TextView departureWeekdayView;
        final TextView arrivalWeekdayView;

        long startDate = -1;
        long endDate   = -1;

        public NoItineraryHolder(final View v) {
            super(v);

            final View createYourItineraryBtn = v
                    .findViewById(R.id.createYourItineraryBtn);
            createYourItineraryBtn.setOnClickListener(this);

            this.arrivalDayView = (TextView) v
                    .findViewById(R.id.dayNumberArrivalTV);
            this.departureDayView = (TextView) v
                    .findViewById(R.id.dayNumberDepartureTV);

            this.departureMonthView = (TextView) v
                    .findViewById(R.id.mounthDepartureTV);
            this.arrivalMonthView = (TextView) v
                    .findViewById(R.id.mounthArrivalTV);
            this.departureWeekdayView = (TextView) v
                    .findViewById(R.id.dayNameDepartureTV);
            this.arrivalWeekdayView = (TextView) v
                    .findViewById(R.id.dayNameArrivalTV);

            final View linearLayout = v
                    .findViewById(R.id.dateTripArrivalLL);
            linearLayout.setOnClickListener(this);

            final View btn = v.findViewById(R.id.dateTripDepartureLL);
            btn.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The two date areas and the create button share this listener, so the clicked view's
            // id chooses the action.
            switch (v.getId()) {

                // The arrival area passes true with startDate, and the departure area passes false
                // with endDate, to the schedule fragment.
                case R.id.dateTripArrivalLL:
                    ActivityNavigator.showScheduleFragment(true,
                            startDate,
                            getSupportFragmentManager());
                    break;
                case R.id.dateTripDepartureLL:
                    ActivityNavigator.showScheduleFragment(false,
                            endDate,
                            getSupportFragmentManager());
                    break;

                case R.id.createYourItineraryBtn:

                    // The dates shown on the card are saved to the current trip first, each passed
                    // through DateUtil.convertTimeZone with false. Then, if MapManager's
                    // showBuildings is false, onValueChanged opens the trip or map directly;
                    // otherwise StartPlanningDialog is shown, and the activity's
                    // StartPlanningListener methods below handle its two choices.
                    final SuggestionDao tokDao   = SuggestionDao.getInstance(getApplicationContext());
                    final Trip trip = Trip.getCurrent(tokDao);
                    trip.setStartDate(DateUtil.convertTimeZone(startDate, false));
                    trip.setEndDate(DateUtil.convertTimeZone(endDate, false));

                    Trip.saveCurrent(trip, true, tokDao);

                    final MapManager mapManager = MapManager.obtain(
                            getApplicationContext());
                    if(!mapManager.showBuildings) {
                        onValueChanged(1045,12111111);
                    } else {

                        StartPlanningDialog.showStartPlanningDialog(
                                getSupportFragmentManager());
                    }
                    break;
            }
        }
    }

    /**
     * The inflated root itself is cast to TextView, so the header layout's root must be a TextView
     * or this cast fails.
     */
    public static final class HeaderHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        HeaderHolder(final View v) {
            super(v);
            this.titleView = (TextView) v;
        }
    }

    /**
     * Both planning choices pass through onValueChanged with option 1045 and differ only in the
     * value they send.
     */
    @Override
    public void onAddPlaceOneByOne() {
        onValueChanged(1045,12111111);
    }

    @Override
    public void onTripGeniusSelected() {
        onValueChanged(1045,12111112);
    }

    /**
     * Only option 1045 is handled, and any other option or value does nothing. Value 12111111
     * opens the trip or map, and 12111112 opens Trip Genius with the arguments 30 and false.
     */
    @Override
    public void onValueChanged(final int optionId, final int value) {

        if(optionId == 1045) {
            switch (value) {
                case 12111111:
                    ActivityNavigator.openTripOrMap(true, this);
                    break;
                case 12111112:
                    ActivityNavigator.openTripGenius(
                            30,
                            false,
                            this
                    );
                    break;
            }
        }
    }


    /**
     * Only the date matching isArrival changes. Restarting loader 0 rebuilds the whole list, and
     * the new adapter's date card shows the new date. If the other date is still below 1, binding
     * replaces both with the defaults.
     */
    @Override
    public void onDateSelected(final long date,
                               final boolean isArrival) {
        if(isArrival) {
            this.startDate = date;
        } else {
            this.endDate = date;
        }
        getSupportLoaderManager().restartLoader(0, null, this);
    }


    /**
     * The steps run in this order: set the content view, build the date format, find the views,
     * then start the background task. That task's onPrepare uses swipeRefresh, so the task must
     * start after the view is found.
     */
    @Override
    protected void initGeneratedState(final Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        setContentView(R.layout.guide_suggested_itinerary_activity);
        final Context context = getApplicationContext();

        AnalyticsReporter.logActivityView("Suggested");

        this.dateFormat = LocalDateFormats.monthDayFormat(context);


        // The refresh button and the pull-to-refresh gesture each get a listener built around this
        // activity. The online button is hidden.
        final View refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new SuggestionClickListener(this));
        findViewById(R.id.onlineBtn).setVisibility(View.GONE);

        this.swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SuggestionRefreshListener(this));

        // The pull distance that starts a refresh is set to AppSettings.baseSize.
        final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        final int baseSize = appSettings.baseSize;
		this.swipeRefresh.setDistanceToTriggerSync(baseSize);

        this.itineraryList = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(this.itineraryList, false, 2, context);

        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {



            // Runs before compute. It moves the progress circle to 24 converted to pixels with the
            // display metrics and turns the spinner on while the dates load.
            @Override
            public void onPrepare() {

                final int progressBarOffY = (int) CommonUtils.toPixels(24,
                        getResources().getDisplayMetrics());
                SuggestedItineraryActivity.this.swipeRefresh.setProgressViewOffset(false, 0, progressBarOffY);

                if(SuggestedItineraryActivity.this.swipeRefresh != null) {
                    SuggestedItineraryActivity.this.swipeRefresh.setRefreshing(true);
                }
            }

            // Clears the template share, then copies the current trip's start and end days into
            // the activity fields on the background thread. Any exception is logged and swallowed,
            // so the fields keep their earlier values. The result is false.
            @Override
            public Boolean compute() {
                final Context context = getApplicationContext();
                final SuggestionDao tokDao = SuggestionDao.getInstance(context);
                try {

                    Trip.clearTemplateShare(context);

                    final Trip trip = Trip.getCurrent(tokDao);
                    if(trip != null) {
                        SuggestedItineraryActivity.this.startDate =
                                trip.getStartDay();
                        SuggestedItineraryActivity.this.endDate =
                                trip.getEndDay();
                    }

                } catch (final Exception e) {
                    ExceptionReporter.logException(e,false);
                }
                return false;
            }

            // Does nothing if the activity is finishing. Otherwise loader 0 restarts, so the list
            // is built only after the dates are known. With a false result, the else branch turns
            // the spinner off.
            @Override
            public void onResult(final Boolean re) {
                if(isFinishing()) {
                    return ;
                }

                SuggestedItineraryActivity.this.getSupportLoaderManager().
                        restartLoader(0,null, SuggestedItineraryActivity.this);

                if(re) {
                    startSync();
                } else {
                    if(SuggestedItineraryActivity.this.swipeRefresh != null) {
                        SuggestedItineraryActivity.this.swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });

    }

    /**
     * The receiver is registered here and unregistered in onPause, so sync broadcasts reach this
     * activity only while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getApplicationContext();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this.syncReceiver, this.intentFilter);
    }

    @Override
    public void onPause() {
        // The position is stored only when it is above 0 and the guide has not been opened. At
        // position 0 nothing is written, and any value stored earlier stays until onLoadFinished
        // consumes it or exitFlow removes it.
        if(!this.guideOpened && itineraryList != null &&
                itineraryList.getFirstVisiblePosition() > 0 ) {
            final AppSettings appSettings = AppSettings.getInstance(
                    getApplicationContext()
            );
            appSettings.putInt(getSelectionKey(), itineraryList.getFirstVisiblePosition());
        }

        super.onPause();
        final Context context = getApplicationContext();
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(this.syncReceiver);
    }

    /**
     * The key has the form "current_selection_" plus the class name, an underscore and
     * AppSettings2.appName. AppSettings2.getInstance is called, and its result dropped, before the
     * static appName is read.
     */
    private String getSelectionKey() {
        final String className = getClass().getName();
        AppSettings2.getInstance(
                getApplicationContext()
        );
        return "current_selection_"+className+"_" + AppSettings2.appName;
    }

    /**
     * The list, the date format and the refresh layout are released. Callbacks that arrive later
     * find these fields null and return through their null checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.dateFormat = null;
        if(itineraryList != null) {
            itineraryList.reset();
            itineraryList = null;
        }
        this.swipeRefresh = null;
    }

    /**
     * Request 30 opens the trip or map and finishes whatever the result code is. Request 34 does
     * the same only with RESULT_OK and data whose "facebook-session" extra equals 30.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30) {
            ActivityNavigator.openTripOrMap(true, this);
            finish();
        } else if(resultCode == Activity.RESULT_OK &&
                requestCode == 34 &&
                data != null) {
            final int val = data.getIntExtra("facebook-session", -1);
            if (val == 30) {
                ActivityNavigator.openTripOrMap(true, this);
                finish();
            }
        }
    }

    /**
     * Both scroll callbacks are empty, so scrolling triggers nothing here.
     */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
    }

    //region -- Sync --

    private final IntentFilter intentFilter = new IntentFilter(
            "ba8.com.tahiti");

    /**
     * Only broadcasts with rq_code 15 are handled. fbMode 124 turns the spinner on and reloads,
     * 121 turns it off, and 122 reloads and then turns it off. Missing extras default to -1, which
     * matches none of these.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(SuggestedItineraryActivity.this.isFinishing()) {
                return ;
            }

            final int reqCode = intent
                    .getIntExtra("rq_code", -1);
            if(reqCode == 15) {
                final int syncMode = intent.getIntExtra(
                        "fbMode", -1);
                if(syncMode == 124) {
                    if(SuggestedItineraryActivity.this.swipeRefresh != null) {
                        SuggestedItineraryActivity.this.swipeRefresh.setRefreshing(true);
                    }
                    SuggestedItineraryActivity.this.getSupportLoaderManager().restartLoader(0, null,
                            SuggestedItineraryActivity.this);
                } else if(syncMode == 121) {
                    if(SuggestedItineraryActivity.this.swipeRefresh != null) {
                        SuggestedItineraryActivity.this.swipeRefresh.setRefreshing(false);
                    }
                } else if(syncMode == 122) {
                    SuggestedItineraryActivity.this.getSupportLoaderManager().restartLoader(0, null,
                            SuggestedItineraryActivity.this);
                    if(SuggestedItineraryActivity.this.swipeRefresh != null) {
                        SuggestedItineraryActivity.this.swipeRefresh.setRefreshing(false);
                    }
                }
            }
        }

    };

    //region -- Loader --

    @Override
    public androidx.loader.content.Loader<ArrayList<ItineraryItem>> onCreateLoader(final int loaderId,
                                                               final Bundle args) {
        // A new AsyncTaskLoader is created per loader id. onStartLoading forces a load every time
        // it starts, so no earlier result is reused.
        return new androidx.loader.content.AsyncTaskLoader<ArrayList<ItineraryItem>>(
                this) {
            @Override
            public ArrayList<ItineraryItem> loadInBackground() {
                Cursor cursor = null;
                try {
                    final ArrayList<ItineraryItem> list =
                            new ArrayList<ItineraryItem>();

                    final Context context = getContext();
                    final SuggestionDao tokensDao =
                            SuggestionDao.getInstance(context);


                    try {
                        cursor = Trip.queryTripList(
                                tokensDao
                        );

                        // The Your_Itinerary header is always added. When the cursor is null or
                        // empty, the date card row with id and type -1001 follows it.
                        final ItineraryItem section = new ItineraryItem();
                        section.title = getString(R.string.Your_Itinerary);

                        if(cursor != null && cursor.getCount() > 0){

                            section.viewType = 0;
                            section.id = 0;
                            list.add(section);
                        } else {
                            section.viewType = 0;
                            section.id = 0;
                            list.add(section);
                            final ItineraryItem item = new ItineraryItem();
                            item.id = -1001;
                            item.viewType = -1001;
                            list.add(item);
                        }

                        // moveToNext sits in an if, not a loop, so at most one trip row is read:
                        // column 0 gives the id, 1 the title, 3 the photo URL and 4 the photo id.
                        if (cursor != null && cursor.moveToNext()
                                && !isFinishing()) {
                            final ItineraryItem item = new ItineraryItem();
                            item.viewType = -442;

                            item.title = TextUtils2.emptyIfNull(cursor.getString(1));
                            item.id = cursor.getInt(0);

                            item.photoUrl = cursor.getString(3);
                            item.photoId = cursor.getInt(4);
                            list.add(item);
                        }
                    } catch (final Exception e) {
                        ExceptionReporter.logException(e, false);
                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }
                    // If the activity is finishing, the list is returned with only the first
                    // section.
                    if(isFinishing()) {
                        return list;
                    }

                    // The cursor is cleared so that if queryTemplates throws, the finally block
                    // does not receive the first cursor, which was already closed.
                    cursor = null;
                    try {
                        cursor = Trip.queryTemplates(
                                tokensDao
                        );

                        // The Suggested_Itineraries header is added only when at least one
                        // template exists. The loop stops early if the activity starts finishing,
                        // which leaves the rows read so far.
                        if(cursor != null && cursor.getCount() > 0 && !isFinishing()){
                            final ItineraryItem section = new ItineraryItem();
                            section.title = getString(R.string.Suggested_Itineraries);
                            section.id = 0;
                            section.viewType = 0;

                            list.add(section);
                            while (cursor.moveToNext() && !isFinishing()) {
                                final ItineraryItem item =
                                        new ItineraryItem();
                                item.viewType = -443;
                                item.title = cursor.getString(1);
                                item.duration = cursor.getInt(2);
                                item.theme = cursor.getString(3);
                                item.description = cursor.getString(4);

                                item.id = cursor.getInt(0);
                                item.ownerName = cursor.getString(7);
                                item.photoUrl = cursor.getString(6);
                                item.photoId = cursor.getInt(8);
                                // The share column is found by name, while the other fields use
                                // fixed column indexes 0 to 8. An exception while reading is
                                // logged and the rows already added are kept.
                                item.shared = cursor.getInt(cursor.getColumnIndex("ztrip_zidshare"));

                                list.add(item);
                            }
                        }
                    } catch (final Exception e) {
                        ExceptionReporter.logException(e, false);
                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }

                    // Errors inside either query are logged and the list built so far is returned.
                    // The outer catch, which returns null, only covers failures outside those
                    // inner blocks; onLoadFinished treats null as an empty list.
                    return list;
                } catch (final Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    /**
     * Each non-empty result gets a new adapter. A saved position is restored only when it is above
     * 0 and below the row count, and the key is then removed so the restore happens once. For
     * example, a saved 5 with 4 rows scrolls to the top and keeps the key.
     */
    @Override
    public void onLoadFinished(final androidx.loader.content.Loader<ArrayList<ItineraryItem>> loader,
                               final ArrayList<ItineraryItem> list) {

        if(isFinishing() || this.itineraryList == null) {
            return ;
        }


        if(list != null && !list.isEmpty()){
            this.itineraryList.setAdapter(new ItineraryAdapter(list));

            final String selectionKey = getSelectionKey();
            final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
            final int selectionPosition = appSettings.getInt(selectionKey, 0);
            final int itemCount = list.size();

            if(selectionPosition > 0 && itemCount > 0 && selectionPosition < itemCount) {
                this.itineraryList.setSelection(selectionPosition);
                appSettings.removeKey(selectionKey);
            } else {
                this.itineraryList.scrollToPosition(0);
            }

        } else {
            this.itineraryList.setAdapter(null);
        }
    }

    /**
     * The adapter is removed so the list stops showing rows from a load that has been discarded.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<ItineraryItem>> loader) {
        if(!isFinishing() && this.itineraryList != null) {
            this.itineraryList.setAdapter(null);
        }
    }


    /**
     * The saved position is removed and guideOpened is set before GuideActivity starts, so the
     * onPause that follows does not store the position again.
     */
    @Override
    public void exitFlow() {
    	final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        appSettings.removeKey(getSelectionKey());
        this.guideOpened = true;
        ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    }

    //endregion

    //region -- Sync --

    public void startSync() {
        // Turns the spinner on, then starts AppSyncIntentService with action 15 and the app name
        // as an extra. A failure to start is logged, and nothing here turns the spinner off again.
        if(this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(true);
        }
        final Context context = getApplicationContext();
        AppSettings2.getInstance(getApplicationContext());
        final String app = AppSettings2.appName;

        try {
            AppSyncIntentService.startSync(
                    context,
                    new Intent(context, AppSyncIntentService.class)
                    .putExtra(
                            "action",
                            15)
                    .putExtra(
                            "BCD_DL_HACK_FOR_CHINESE_CARACTER",
                            app));
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Starts a sync unless one is already running or the activity is finishing.
     */
    static void syncIfIdle(final SuggestedItineraryActivity activity) {
        final SwipeRefreshLayout swipeRefresh = activity.swipeRefresh;
        // Skipped while swipeRefresh.isRefreshing() is true or the activity is finishing. Because of
        // short-circuiting, checkInternet runs only when neither holds.
        if(!(swipeRefresh != null && swipeRefresh.isRefreshing() || activity.isFinishing())
                && activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            activity.startSync();
        }
    }

    /**
     * Starts a sync when the device is connected.
     */
    static void syncIfConnected(final SuggestedItineraryActivity activity) {
        // Unlike syncIfIdle, this checks only the connection; it does not check the spinner state
        // or whether the activity is finishing.
        if(activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            activity.startSync();
        }
    }

    //endregion


    @Override
    public void onSelection(final int requestCode, final int val) {

        // Only val 12111111 is acted on, and requestCode is not read. Without a connection nothing
        // happens. With login data, the trip loads using this activity's intent; otherwise
        // LoginSelectionDialog opens with 12111111 for both of its codes.
        if(val == 12111111) {
            if(!this.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                return ;
            }

            getApplicationContext();
            if(AppSettings.hasLoginData(getApplicationContext())) {
                ActivityNavigator.openLoadTripWithIntent(this.getIntent(), this);
            } else {
                LoginSelectionDialog.open(
                        12111111,
                        12111111,
                        getSupportFragmentManager());
            }
        }
    }

}
