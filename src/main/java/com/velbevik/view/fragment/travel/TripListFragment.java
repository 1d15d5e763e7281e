/*
 * Lists the coming or past trips, chosen once from the fragment arguments, in a sticky-header list
 * inside a pull-to-refresh layout. onViewCreated sets up the views and starts loader 0, whose task
 * queries voyages for that mode; onLoadFinished hands the cursor to TripAdapter, restores a saved
 * scroll position and updates the spinner. Refresh gestures and trip deletion do not query
 * directly: requestParentRefresh asks a TripLoadHost parent fragment or activity to load trips,
 * and reload restarts the loader. Results are reported to a TripListListener host, and onDestroy
 * drops the view references that the loader callbacks check first.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TripListFragment extends MtripBaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks,
        DeleteTripDialog.OnTripDeletedListener, ListDataSource {
    /**
     * Package-private so RefreshListener can reach them; both are nulled in onDestroy, which is
     * why the loader callbacks test them before use.
     */
    StickyListHeadersRecyclerGridView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Created from the first loaded cursor and kept until onDestroy, so a recreated view can
     * reattach it in onViewCreated.
     */
    private TripAdapter adapter;
    /**
     * Medium-style date format in the app locale, built in onCreate and used by the adapter for
     * every date label.
     */
    private DateFormat dateFormat;
    /**
     * Trip id from AppSettings.getShareId, read in onViewCreated; a coming-trip row shows its more
     * button only when this is positive and equals the row's column 7.
     */
    private int currentTripId;
    /**
     * Read once in onCreate; selects the query, the row view types, the empty-list text, the
     * scroll-state key and the getKey result.
     */
    private boolean isComingTrip;

    /**
     * Binds each cursor row to a card. Columns are read by index: 1 title, 2 start and 3 end time
     * in milliseconds, 4 trip id, 5 destination code for the fallback image name, 6 header image
     * URL, 7 compared with currentTripId, 8 a flag where 1 keeps the normal text color offline,
     * and 9 status text.
     */
    final class TripAdapter extends CursorRecyclerAdapter {

        /**
         * getItemViewType returns only 1, 2 or 3.
         */
        private final int highlightViewType = 1;
        private final int comingViewType = 2;
        private final int pastViewType = 3;

        private final int viewTypeFour = 4;
        private final int viewTypeFive = 5;
        private final int viewTypeSix = 6;
        private final int viewTypeSeven = 7;
        private final int viewTypeEight = 8;
        private final int viewTypeNine = 9;

        private TripListFragment getFragment(){
            return TripListFragment.this;
        }

        // Provide a suitable constructor (depends on the kind of cursor used)
        private TripAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Type 1 gets the highlight layout, type 2 the coming layout and any other type, in
            // practice 3, the past-trip layout. HighlightViewHolder extends TripViewHolder, so the
            // bind step can cast both 1 and 2 to TripViewHolder.
            if (viewType == highlightViewType){
                return new HighlightViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_coming_trip_highlight, parent, false));
            } else if(viewType == comingViewType){
                return new TripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_coming_trip, parent, false));
            } else {
                return new TravelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_travel, parent, false));
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // In coming mode only the first row is highlighted, so three coming trips give types
            // 1, 2, 2; past mode gives 3 for every row.
            if(isComingTrip){
                if (position == 0) {
                    return highlightViewType;
                } else {
                    return comingViewType;
                }
            }
            return pastViewType;
        }

        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            // Recomputed from the position rather than read from the holder; this matches
            // onCreateViewHolder because isComingTrip does not change after onCreate.
            int viewType = getItemViewType(position);

            if(viewType == highlightViewType || viewType == comingViewType) {
                TripViewHolder viewHolder = (TripViewHolder) holder;
                Context context = getFragment().getContext();
                viewHolder.titleView.setText(TextUtils2.emptyIfNull(cursor.getString(1)));
                viewHolder.bindTripInfo(cursor, context);

                int textColorId;
                // A row whose column 8 is not 1 is drawn light grey while there is no network
                // connection, otherwise white; the color applies to both title and date.
                if (cursor.getInt(8) != 1 && !CommonUtils.isNetworkConnected(context)) {
                    textColorId = ContextCompat.getColor(context, R.color.lightGreyColor);
                } else {
                    textColorId = ContextCompat.getColor(context, R.color.MainTxtWhiteColor);
                }
                viewHolder.titleView.setTextColor(textColorId);
                viewHolder.dateView.setTextColor(textColorId);

                long startDate = cursor.getLong(2);
                long endDate = cursor.getLong(3);
                //Setting Date
                viewHolder.dateView.setVisibility(View.VISIBLE);
                // Dates pass through DateUtil.convertTimeZone with true before formatting. Two
                // positive times give a "start - end" range, one positive time gives that date
                // alone, and neither hides the label; visibility is set to VISIBLE first because
                // holders are recycled.
                if (startDate > 0 && endDate > 0) {
                    viewHolder.dateView.setText(String.format("%s - %s",
                            getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))),
                        getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true)))));
                } else if (startDate > 0) {
                    viewHolder.dateView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))));
                } else if (endDate > 0) {
                    viewHolder.dateView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true))));
                } else {
                    viewHolder.dateView.setVisibility(View.GONE);
                }

                // pendingDaysView is null when the inflated layout has no pendingDaysTV. It is
                // hidden first so a recycled holder never keeps an old count.
                if(viewHolder.pendingDaysView != null && isComingTrip) {
                    //Pending Days
                    viewHolder.pendingDaysView.setVisibility(View.GONE);
                    if (startDate > 0) {
                        // today is the converted current time minus one day, which adds a day
                        // before the whole-day truncation below. Example: a start 3.5 days ahead
                        // gives a diff of 4.5 days and shows 4; a start 12 hours ago gives 0.5
                        // days, so pendingDays is 0 and the label stays hidden.
                        long today = DateUtil.convertTimeZone(System.currentTimeMillis(), false) - TimeUnit.DAYS.toMillis(1);
                        long diff = startDate - today;
                        if (diff > 0) {
                            // Integer division drops partial days; the divisor is the 86,400,000
                            // milliseconds in a day and fits in an int.
                            int pendingDays = (int) (diff / (1000 * 60 * 60 * 24));
                            if (pendingDays > 0) {
                                viewHolder.pendingDaysView.setVisibility(View.VISIBLE);
                                viewHolder.pendingDaysView.setText(context.getString(R.string.in_STRING_days, String.valueOf(pendingDays)));
                            }
                        }
                    }
                }

                // Kept on the holder so its click handler can open the delete dialog or log the
                // view for this trip.
                viewHolder.tripId = cursor.getInt(4);
                TravelTextBinder.setTextOrHide(viewHolder.statusView, cursor.getString(9));
                // Set both ways because a recycled holder may still show the button from an
                // earlier row.
                viewHolder.moreButton.setVisibility(currentTripId > 0 &&
                        cursor.getInt(7) == currentTripId ? View.VISIBLE : View.GONE);
            } else {
                // Past-trip rows use the same date logic as above, but the image is loaded here
                // and normal text is dark grey instead of white.
                TravelViewHolder viewHolder = (TravelViewHolder) holder;
                Context context = getFragment().getContext();

                String targetName = cursor.getString(5);
                String headerImage = cursor.getString(6);
                if(!TextUtils2.isBlank(headerImage)){
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(headerImage), headerImage, viewHolder.iconView, StoragePaths.getInstance(context).getGraphicsDir());
                } else {
                    String imageName = "";
                    if(!TextUtils2.isBlank(targetName)) {
                        imageName = targetName + "_header_img@2x.jpg";
                    }
                    ImageLoader.loadWithCacheDir(imageName, InAppConfigLoader.resolveUrl(imageName, "graphics", context), viewHolder.iconView, StoragePaths.getInstance(context).getGraphicsDir());
                }

                viewHolder.titleView.setText(TextUtils2.emptyIfNull(cursor.getString(1)));

                long startDate = cursor.getLong(2);
                long endDate = cursor.getLong(3);
                //Setting Date
                viewHolder.dateView.setVisibility(View.VISIBLE);
                if (startDate > 0 && endDate > 0) {
                    viewHolder.dateView.setText(String.format("%s - %s",
                            getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))),
                            getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true)))));
                } else if (startDate > 0) {
                    viewHolder.dateView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))));
                } else if (endDate > 0) {
                    viewHolder.dateView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true))));
                } else {
                    viewHolder.dateView.setVisibility(View.GONE);
                }

                viewHolder.tripId = cursor.getInt(4);
                TravelTextBinder.setTextOrHide(viewHolder.statusView, cursor.getString(9));
                int textColor;
                if (cursor.getInt(8) != 1 && !CommonUtils.isNetworkConnected(context)) {
                    textColor = ContextCompat.getColor(context, R.color.lightGreyColor);
                } else {
                    textColor = ContextCompat.getColor(context, R.color.darkGreyColor);
                }
                viewHolder.titleView.setTextColor(textColor);
                viewHolder.dateView.setTextColor(textColor);
            }
        }

        /**
         * Holder for past-trip rows. When the image fails to load it shows the default destination
         * background, unless the activity is gone; the callback returns false either way.
         */
        final class TravelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Provide a reference to the type of views that you are using
             * (custom viewholder)
             */
            public final TextView titleView;
            public final TextView dateView;
            public final TextView statusView;
            final IconImageView iconView;
            public int tripId;

            public TravelViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.titleNameTV);
                dateView = itemView.findViewById(R.id.dateTV);
                statusView = itemView.findViewById(R.id.bookStatusTV);
                iconView = itemView.findViewById(R.id.travelImg);
                iconView.setNoImageIcon("~");
                iconView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final boolean onLoadFailure() {
                        if (isActivityGone()) {
                            return false;
                        }
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(R.drawable.default_destination_bkg);
                        return false;
                    }

                    @Override
                    public final void onLoadSuccess() {

                    }
                });

                // The more button and the whole row share onClick, which tells them apart by view
                // id.
                final View moreButton = itemView.findViewById(R.id.moreSettingBtn);
                moreButton.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(final View v) {
                if(v.getId() == R.id.moreSettingBtn){
                    // Opens the delete dialog for this row's trip in the child fragment manager;
                    // this fragment implements DeleteTripDialog.OnTripDeletedListener.
                    DeleteTripDialog.show(tripId, getChildFragmentManager());
                } else {
                    // A row click does nothing unless swipeRefresh exists and swipeRefresh.isRefreshing() is
                    // false.
                    if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                        ViewUtils.bounceAnimate(v);
                        // getActivity() is cast to BaseMtripActivity, so this fragment must be
                        // hosted by that activity type.
                        ActivityUtils.logVoyageView(tripId, (BaseMtripActivity) getActivity());
                    }
                }
            }
        }

        /**
         * Holder for coming-trip rows and the base of HighlightViewHolder, which is why photoView
         * is protected. On image failure it clears the bitmap and sets the default destination as
         * the background rather than as the image.
         */
        class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView titleView;
            final TextView dateView;
            final TextView statusView;
            final TextView pendingDaysView;

            protected final ImageViewWithCallBack photoView;
            final View moreButton;
            int tripId;

            public TripViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.titleNameTV);
                dateView = itemView.findViewById(R.id.dateTV);
                statusView = itemView.findViewById(R.id.bookStatusTV);
                pendingDaysView = itemView.findViewById(R.id.pendingDaysTV);
                photoView = itemView.findViewById(R.id.photoIV);
                photoView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final boolean onLoadFailure() {
                        photoView.setImageBitmap(null);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                        return false;
                    }

                    @Override
                    public final void onLoadSuccess() {

                    }
                });

                moreButton = itemView.findViewById(R.id.moreSettingBtn);
                // The button may be absent from a layout. It starts hidden, and bindCursorToHolder
                // decides its final visibility.
                if(moreButton != null) {
                    moreButton.setVisibility(View.GONE);
                    moreButton.setOnClickListener(this);
                }
                itemView.setOnClickListener(this);
            }

            final void bindTripInfo(Cursor cursor, Context context){
                String destinationCode = cursor.getString(5);
                String headerImage = cursor.getString(6);
                //logic for showing version of trip image
                if(!TextUtils2.isBlank(headerImage)){
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(headerImage), headerImage, photoView, StoragePaths.getInstance(context).getGraphicsDir());
                } else {
                    String imageName = "";
                    if(!TextUtils2.isBlank(destinationCode)) {
                        imageName = destinationCode + "_header_img.jpg";
                    }
                    ImageLoader.loadWithCacheDir(imageName, InAppConfigLoader.resolveUrl(imageName, "graphics", context), photoView, StoragePaths.getInstance(context).getGraphicsDir());
                }
            }

            @Override
            public void onClick(final View v) {
                if(v.getId() == R.id.moreSettingBtn){
                    DeleteTripDialog.show(tripId, getChildFragmentManager());
                } else {
                    // As with past rows, a row click is ignored while the refresh spinner is
                    // showing or after onDestroy has nulled swipeRefresh.
                    if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                        ViewUtils.bounceAnimate(v);
                        ActivityUtils.logVoyageView(tripId, (BaseMtripActivity) getActivity());
                    }
                }
            }
        }

        /**
         * Holder for the first coming trip, drawn with a taller photo.
         */
        final class HighlightViewHolder extends TripViewHolder {

            public HighlightViewHolder(View itemView) {
                super(itemView);
                // getLayoutParams returns the view's own params object, so setting height here in
                // the constructor takes effect at layout. For example, a screen height of 1920 and
                // a divisor of 3 give 640.
                ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
                // The photo height is screen height divided by AppSettings.getTripPhotoRowDivisor(),
                // using integer division.
                layoutParams.height = AppSettings.getInstance(itemView.getContext()).screenHeight / AppSettings.getTripPhotoRowDivisor();
            }
        }
    }

    /**
     * The mode is stored under the "facebook-session" key, which onCreate reads back; executeFetch
     * goes under "EXECUTE_FETCH_OPERATION".
     */
    public static TripListFragment newInstance(boolean isComingTrip, boolean executeFetch) {
        TripListFragment fragment = new TripListFragment();
        Bundle args = new Bundle();
        args.putBoolean("facebook-session", isComingTrip);
        args.putBoolean("EXECUTE_FETCH_OPERATION", executeFetch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, AppSettings.getLocale(getContext()));
        final Bundle arguments = getArguments();
        // Missing arguments count as false, which gives the past-trip list.
        isComingTrip = arguments != null && arguments.getBoolean("facebook-session");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0 and resets the list before clearing the fields; loader callbacks
        // return early once swipeRefresh or recyclerView is null.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
        dateFormat = null;
        swipeRefresh = null;
        adapter = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_travel_past_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        // The spinner shows from view creation until onLoadFinished turns it off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // ScrollStateHelper supplies both the trigger distance and the saved scroll positions.
        swipeRefresh.setDistanceToTriggerSync(ScrollStateHelper.REFRESH_TRIGGER_DISTANCE);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        recyclerView = view.findViewById(R.id.recyclerViewList);
        ((TextView) view.findViewById(R.id.tripTextStatusTV)).setText(getString(
            isComingTrip ? R.string.You_have_no_coming_trips : R.string.No_past_trips));
        // Registered before any adapter is attached; onLoadFinished and RefreshListener hide it
        // while more trips are expected.
        recyclerView.setEmptyView(view.findViewById(R.id.emptyView));
        UtilsRecyclerView.applyStyle(recyclerView, false, 34, getContext());
        // The adapter outlives the view, so a recreated view reuses it at once; on the first
        // creation it is still null and onLoadFinished builds it.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // Read again on every view creation, so the more-button check uses the current value.
        currentTripId = AppSettings.getShareId(getContext());
        swipeRefresh.setRefreshing(true);
        // If a loader with id 0 already exists, LoaderManager reuses it and delivers its last
        // result instead of starting a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // Saves the last visible item under the mode's key; onLoadFinished restores it once
            // and then clears it.
            ScrollStateHelper.savePosition(getScrollStateKey(),
                recyclerView.getLastItemPosition());
        }
    }

    // Separate scroll positions are kept for coming and past trips
    private String getScrollStateKey() {
        // For example, coming trips use "KY_KEY_SCROLL_STATE_LTPF2true" and past trips use
        // "KY_KEY_SCROLL_STATE_LTPF2false".
        return "KY_KEY_SCROLL_STATE_LTPF2" + isComingTrip;
    }

    /**
     * Asks the parent fragment, or failing that the activity, to load trips. If neither implements
     * TripLoadHost nothing happens, and the spinner set by the caller stays on until another load
     * finishes.
     */
    final void requestParentRefresh() {
        if (getParentFragment() instanceof TripLoadHost) {
            ((TripLoadHost)getParentFragment()).loadTrips();
        } else if (getActivity() instanceof TripLoadHost) {
            ((TripLoadHost)getActivity()).loadTrips();
        }
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Builds the cursor for the current mode from SuggestionDao through VoyageQueries; the
        // returned Object arrives in onLoadFinished as data.
        return new CursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                return CommonUtils.prepareCursor(VoyageQueries.queryVoyagesForRole(
                    isComingTrip, SuggestionDao.getInstance(TripListFragment.this.getContext())));
            }
        };
    }

    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        // Ignores results that arrive after onDestroy or once the activity is gone.
        if (isActivityGone() || swipeRefresh == null || recyclerView == null) {
            return;
        }
        // The first cursor creates and attaches the adapter; later cursors replace the adapter's
        // cursor.
        if (adapter == null) {
            adapter = new TripAdapter(cursor);
            recyclerView.setAdapter(adapter);
        } else{
            adapter.swapCursor(cursor);
        }
        // A saved position of 0 means none was saved. A saved position is applied only to a
        // non-empty cursor and is then cleared, so later reloads do not scroll again.
        int position = ScrollStateHelper.getPosition(getScrollStateKey(), 0);
        if (position > 0 && cursor != null && cursor.getCount() > 0) {
            recyclerView.setSelectionNew(position);
            ScrollStateHelper.clearPosition(getScrollStateKey());
        }
        // The parent fragment is asked before the activity. If the host still has more trips to
        // load, the spinner stays on and the empty view is hidden, so an interim empty result does
        // not show the no-trips message; otherwise, or with no host, the spinner stops.
        if (getParentFragment() instanceof TripLoadHost) {
            if (((TripLoadHost)getParentFragment()).hasMoreTrips()) {
                recyclerView.hideEmptyView();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else if (getActivity() instanceof TripLoadHost) {
            if (((TripLoadHost)getActivity()).hasMoreTrips()) {
                recyclerView.hideEmptyView();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
        // Reported after every load, again preferring the parent fragment over the activity.
        if (getParentFragment() instanceof TripListListener) {
            ((TripListListener)getParentFragment()).onDataLoaded();
        } else if (getActivity() instanceof TripListListener) {
            ((TripListListener)getActivity()).onDataLoaded();
        }
    }

    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader loader) {
        if (isActivityGone() || swipeRefresh == null || recyclerView == null) {
            return;
        }
        // A null cursor detaches the adapter from the cursor being reset.
        adapter.swapCursor(null);
        if (getParentFragment() instanceof TripListListener) {
            ((TripListListener)getParentFragment()).onDataReset();
        } else if (getActivity() instanceof TripListListener) {
            ((TripListListener)getActivity()).onDataReset();
        }
    }

    /**
     * Implemented by the parent fragment or activity to hear when this list's data is loaded or
     * reset.
     */
    public interface TripListListener {
        void onDataLoaded();
        void onDataReset();
    }

    /**
     * Mode-specific identifier required by ListDataSource.
     */
    @Override
    public final String getKey() {
        return isComingTrip ? "COMING_TRIP" : "PAST_TRIP";
    }

    @Override
    public final void onTripDeleted() {
        // Shows the spinner and asks the host to load trips, the same path as a pull-to-refresh.
        swipeRefresh.setRefreshing(true);
        requestParentRefresh();
    }

    @Override
    public final void reload() {
        // Restarts loader 0 so the query runs again; initLoader would instead reuse the old
        // result.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Host contract: refresh and deletion call loadTrips, and onLoadFinished uses hasMoreTrips to
     * decide whether the spinner keeps running.
     */
    public interface TripLoadHost {
        void loadTrips();
        boolean hasMoreTrips();
    }
}
