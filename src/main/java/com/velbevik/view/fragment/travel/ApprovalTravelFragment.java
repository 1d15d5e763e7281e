/*
 * Shows the approval trips as a list that a background loader reads from the local database using
 * the saved selection filter, with a search box that hides rows that do not match while they are
 * bound. The loader (id 0) is started in onViewCreated and restarted by reload and
 * onSelectionDone. onLoadFinished then creates or feeds TravelApprovalAdapter, restores the saved
 * scroll position and decides whether the filter label and search bar appear. Pull-to-refresh and
 * trip deletion do not query here; they ask the parent fragment, or else the activity, that
 * implements TripListFragment.TripLoadHost to load trips. Load results are reported to whichever
 * of the two implements TripListListener.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.util.DateUtil;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.travel.selection.SelectionFragment;
import com.velbevik.view.loader.BaseAsyncLoader;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Fragment listing the travel approval records, with a search field and a selection filter.
 */
public class ApprovalTravelFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SelectionFragment.SelectionListener, DeleteTripDialog.OnTripDeletedListener, ListDataSource {

    private DateFormat dateFormat;
    /**
     * Created on the first finished load and not cleared when the view is recreated, so
     * onViewCreated can reattach it to the new list.
     */
    private TravelApprovalAdapter adapter;
    private InputMethodManager inputMethodManager;
    private View searchParentView;
    private TextView filterTextView;
    /**
     * Package-private, like recyclerView and refreshLayout below, because the listener classes in
     * this package read and change these views directly.
     */
    EditText searchEditText;
    /**
     * The live search query, replaced on every edit by the text watcher and read by the adapter
     * during each bind, so a rebind applies the filter without reloading the cursor.
     */
    private CharSequence searchText;
    StickyListHeadersRecyclerGridView recyclerView;
    SwipeRefreshLayout refreshLayout;

    /**
     * restartLoader discards the current loader's result and runs loadInBackground again, which
     * rereads the saved selection; initLoader would only redeliver the old cursor.
     */
    private void reloadData() {
        getLoaderManager().restartLoader(0,null,this);
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param fetchFromApiOrDb value stored under the EXECUTE_FETCH_OPERATION argument.
     * @return A new instance of fragment ApprovalTravelFragment.
     */
    public static ApprovalTravelFragment newInstance(boolean fetchFromApiOrDb) {
        ApprovalTravelFragment fragment = new ApprovalTravelFragment();
        Bundle args = new Bundle();
        // The flag is stored only in the arguments bundle; nothing shown in this class reads it
        // back.
        args.putBoolean("EXECUTE_FETCH_OPERATION", fetchFromApiOrDb);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Used by the adapter for every date it formats, so it must be set before any row binds.
        dateFormat = LocalDateFormats.monthDayFormat(getContext());
        searchText = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader here stops further onLoadFinished calls; the fields are then
        // nulled, which the null checks in the load callbacks and in onClick rely on.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
        dateFormat = null;
        refreshLayout = null;
        adapter = null;
        searchEditText = null;
        searchParentView = null;
        searchText = null;
        inputMethodManager = null;
        filterTextView = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_travel_approval_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swiperefresh);
        // The spinner is shown until onLoadFinished decides whether more trips are still coming.
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setDistanceToTriggerSync(ScrollStateHelper.REFRESH_TRIGGER_DISTANCE);
        refreshLayout.setOnRefreshListener(new ApprovalRefreshListener(this));

        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(recyclerView, false, 34, getContext());
        // On a recreated view the retained adapter is attached at once; on the first view it stays
        // unset until onLoadFinished creates it.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        searchParentView = view.findViewById(R.id.searchParentInc);
        searchEditText = view.findViewById(R.id.searchEditText);
        // Clears focus so the search field does not open the keyboard, or report search as
        // visible, when the view appears.
        hideKeyboard();
        final View cancelBtn = view
                .findViewById(R.id.cancelSearchBtn);
        searchEditText.setOnFocusChangeListener(new SearchFocusListener(this, cancelBtn));

        // The field is emptied before the text watcher is attached, so this does not trigger a
        // rebind.
        searchEditText.setText("");

        final View clearButton = view
                .findViewById(R.id.cleanITV);
        clearButton.setOnClickListener(new ClearSearchListener(this));
        filterTextView = view.findViewById(R.id.filterSearchITV);
        filterTextView.setOnClickListener(new FilterClickListener(this));
         cancelBtn.setOnClickListener(new CancelSearchListener(this, cancelBtn));
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                // The clear button needs three or more characters, although filtering starts with
                // the first one; with "ab" typed, rows are already filtered but the clear button
                // stays hidden.
                if (arg0 != null && arg0.length() > 2){
                    clearButton.setVisibility(View.VISIBLE);
                }else{
                    clearButton.setVisibility(View.INVISIBLE);
                }
                searchText = arg0;
                // Filtering is done while binding, so every row is rebound and the list scrolls
                // back to the top to show the first match.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                    recyclerView.setSelection(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        refreshLayout.setRefreshing(true);
        // initLoader reuses an existing loader with id 0, so after a view recreation the last
        // cursor is delivered again without a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(recyclerView != null) {
            // Stores the last visible position; onLoadFinished restores it once and then removes
            // the key.
            ScrollStateHelper.putInt("KY_KEY_SCROLL_STATE_LTPFAPP", recyclerView.getLastItemPosition());
        }
    }

    final void notifyParentRefresh() {
        // The parent fragment takes precedence over the activity; if neither implements
        // TripLoadHost, no reload is requested.
        if (getParentFragment() instanceof TripListFragment.TripLoadHost) {
            ((TripListFragment.TripLoadHost) getParentFragment()).loadTrips();
        } else if (getActivity() instanceof TripListFragment.TripLoadHost) {
            ((TripListFragment.TripLoadHost) getActivity()).loadTrips();
        }
    }

    final void hideKeyboard() {
        CommonUtils.hideKeyboardFromFocus(getActivity());
        searchEditText.clearFocus();
    }


    /**
     * Called on each focus change and by the cancel button; the keyboard is hidden only when focus
     * is lost, but the visibility listener hears both cases.
     */
    void onSearchFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }

        if (getParentFragment() instanceof SearchVisibilityListener) {
            ((SearchVisibilityListener) getParentFragment()).setSearchVisible(hasFocus);
        } else if (getActivity() instanceof SearchVisibilityListener) {
            ((SearchVisibilityListener) getActivity()).setSearchVisible(hasFocus);
        }
    }

    @Override
    public final void onSelectionDone() {
        reloadData();
    }


    /**
     * Creates the loader that queries the approval trips for the saved selection.
     *
     * @see LoaderManager.LoaderCallbacks#onCreateLoader(int, Bundle)
     */
    @NonNull
    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new BaseAsyncLoader<Cursor>(getActivity()) {
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
            }

            @Override
            public final Cursor loadInBackground() {
                // Runs on the loader's background thread; the saved selection is read at load
                // time, so a restart picks up a newly chosen filter.
                String mainFilter = SelectionFragment.getSavedSelection(context);
                return CommonUtils.prepareCursor(VoyageQueries.queryVoyagesByBookingStatus(mainFilter,
                        SuggestionDao.getInstance(ApprovalTravelFragment.this.getContext())));
            }
        };
    }

    /**
     * Binds the loaded approval trips and updates the refresh, filter and search views.
     *
     * @see LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)
     */
    @Override
    public final void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A load can finish after the view or activity is gone; the method then returns without
        // touching the views.
        if (isActivityGone() || refreshLayout == null || recyclerView == null) {
            return;
        }
        if (adapter == null) {
            adapter = new TravelApprovalAdapter(cursor);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
        }
        //Restore the saved scroll position.
        int recyclerState = ScrollStateHelper.getInt("KY_KEY_SCROLL_STATE_LTPFAPP", 0);
        // Restores only a positive position and only into a non-empty cursor, then removes the key
        // so later reloads keep the user's current scroll.
        if(recyclerState > 0 && cursor != null && cursor.getCount() > 0) {
            recyclerView.setSelectionNew(recyclerState);
            ScrollStateHelper.remove("KY_KEY_SCROLL_STATE_LTPFAPP");
        }

        // While the host reports more trips to come, the spinner keeps running and the empty view
        // stays hidden; otherwise the spinner stops.
        if (getParentFragment() instanceof TripListFragment.TripLoadHost) {
            if (((TripListFragment.TripLoadHost) getParentFragment()).hasMoreTrips()) {
                recyclerView.hideEmptyView();
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else if (getActivity() instanceof TripListFragment.TripLoadHost) {
            if (((TripListFragment.TripLoadHost) getActivity()).hasMoreTrips()) {
                recyclerView.hideEmptyView();
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
        int itemCount = 0;
        if(cursor != null) {
            itemCount = cursor.getCount();
        }
        //Check if this data has more than one selection, to enable the selection dialog
        Cursor c = adapter.cursor;
        int max = -1;
        if (c != null) {
            if (c.getPosition() >= 0 || c.moveToFirst()) {
                 max = Math.max(-1, c.getInt(c.getColumnIndex("max")));
            }
        }
        if(filterTextView != null) {
            // True when a saved selection exists and its comma-separated count differs from max;
            // for example, a saved selection of two entries with max 3 gives 2 != 3, so the filter
            // counts as narrowed.
            boolean isODT = false;
            final Context context = getContext();
            String str = SelectionFragment.getSavedSelection(context);
            if (!TextUtils2.isBlank(str)) {
                if (max != -1) {
                    String[] strs = str.split(",");
                    if (strs.length != max) {
                        isODT = true;
                    }
                }
            }

            // The filter label appears when more than one choice exists or a narrowed selection is
            // active; a narrowed one is drawn in the main color, otherwise light gray.
            filterTextView.setVisibility((max > 1 || isODT) ? View.VISIBLE : View.GONE);
            if(filterTextView.getVisibility() == View.VISIBLE) {
                filterTextView.setTextColor(isODT ? ContextCompat.getColor(context, R.drawable._txt_icon_main_color) : ContextCompat.getColor(context, R.drawable._txt_icon_light_gray_color));
            }
            // The search bar is shown only when the cursor holds more than two rows, so with two
            // rows or fewer it is hidden.
            searchParentView.setVisibility(itemCount <= 2 ? View.GONE : View.VISIBLE);
        }

        if(getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onDataLoaded();
        } else
            if(getActivity() instanceof TripListFragment.TripListListener) {
                ((TripListFragment.TripListListener) getActivity()).onDataLoaded();
        }
    }

    /**
     * Reset the loader.
     *
     * @see LoaderManager.LoaderCallbacks#onLoaderReset(Loader)
     */
    @Override
    public final void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (isActivityGone() || refreshLayout == null || recyclerView == null) {
            return;
        }
        // Drops the adapter's reference to the old cursor before reporting the reset to the
        // listener.
        adapter.swapCursor(null);
        if(getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onDataReset();
        } else
            if(getActivity() instanceof TripListFragment.TripListListener) {
                ((TripListFragment.TripListListener) getActivity()).onDataReset();
            }
    }

    /**
     * Restarts the loader.
     */
    @Override
    public final void reload() {
        reloadData();
    }

    /**
     * Shows the refresh indicator and asks the host to reload the trips.
     */
    @Override
    public final void onTripDeleted() {

        // The spinner is turned on before the host is asked to reload, so the item click handler
        // ignores taps until the reload finishes.
        refreshLayout.setRefreshing(true);
        notifyParentRefresh();
    }

    @NonNull
    @Override
    public final String getKey() {
        // A fixed key returned for this list through the ListDataSource interface.
        return "APPROUVER";
    }

    /**
     * TravelApprovalAdapter is a CursorRecyclerAdapter
     * used to display the approval records.
     */
    final class TravelApprovalAdapter extends CursorRecyclerAdapter {

        //Column indexes of the approval cursor.
        private final int columnName = 1;
        /**
         * Index 0 is never read here; binding reads these columns by position, so the query must
         * return them in exactly this order.
         */
        private final int columnStartDate = 2;
        private final int columnEndDate = 3;
        private final int columnPosition = 4;
        private final int columnPhotoPath = 5;
        private final int columnPhotoName = 6;
        private final int columnExtra = 7;
        private final int columnTravellers = 8;
        private final int columnIsOnline = 9;
        private final int columnStatus = 10;


        private TravelApprovalAdapter(Cursor cursor) {
            super(cursor);
        }

        @androidx.annotation.NonNull
        @Override
        public final TravelApprovalViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            return new TravelApprovalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_load_trip_items_approval_rq_travel, parent, false));
        }

        @Override
        public final void bindCursorToHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, @androidx.annotation.NonNull Cursor cursor, int position) {

            TravelApprovalViewHolder vh = (TravelApprovalViewHolder) holder;
            // Path images and named images use different sources: a blank photo name builds a
            // local header image name from the photo path and resolves its URL under "graphics",
            // while a present photo name is used as the URL and its file name is taken from it.
            Context context = getFragment().getContext();

            // get the travel image view and set image
            String photoPath = cursor.getString(columnPhotoPath);
            String photoName = cursor.getString(columnPhotoName);
            if (TextUtils2.isBlank(photoName)) {
                String photoLocalName = !TextUtils2.isBlank(photoPath) ? photoPath + "_header_img@2x.jpg" : "";
                ImageLoader.loadWithCacheDir(photoLocalName, InAppConfigLoader.resolveUrl(photoLocalName, "graphics", context),
                        vh.travelImage, StoragePaths
                                .getInstance(context).getGraphicsDir());
            } else {
                ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(photoName), photoName,
                        vh.travelImage, StoragePaths
                                .getInstance(context).getGraphicsDir());
            }
            // Starts true when the trip name contains the query, compared in lower case; for
            // example, query "ann" matches a trip named "Joanna", and the traveller loop below can
            // also set it.
            boolean filterOnLastName = false;
            String originalTripName = TextUtils2.emptyIfNull(cursor.getString(columnName));
            if (!TextUtils2.isEmpty(getFragment().searchText) && originalTripName.toLowerCase().contains(getFragment().searchText.toString().toLowerCase())) {
                filterOnLastName = true;
            }
            vh.titleTextView.setText(originalTripName);

            long startDate = cursor.getLong(columnStartDate);
            long endDate = cursor.getLong(columnEndDate);
            vh.dateTextView.setVisibility(View.VISIBLE);
            // Both dates give "start - end", one date alone is shown by itself, and with neither
            // the date view is hidden; values above 0 pass through DateUtil.convertTimeZone before
            // formatting.
            if (startDate > 0 && endDate > 0) {
                vh.dateTextView.setText(String.format("%s - %s",
                        getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))),
                        getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true)))));
            } else if (startDate > 0) {
                vh.dateTextView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(startDate, true))));
            } else if( endDate > 0) {
                vh.dateTextView.setText(getFragment().dateFormat.format(new Date(DateUtil.convertTimeZone(endDate, true))));
            } else {
                vh.dateTextView.setVisibility(View.GONE);
            }
            TravelTextBinder.setTextOrHide(vh.statusTextView, cursor.getString(columnStatus));
            vh.position = cursor.getInt(columnPosition);
            int ec;
            // A row is drawn in dark grey when flagged online (value 1) or when the device has a
            // network connection, and in light grey otherwise.
            boolean isOnline = cursor.getInt(columnIsOnline) == 1;
            if (isOnline || CommonUtils.isNetworkConnected(context)) {
                ec = ContextCompat.getColor(context, R.color.darkGreyColor);
            } else {
                ec = ContextCompat.getColor(context, R.color.lightGreyColor);
            }
            vh.titleTextView.setTextColor(ec);
            vh.dateTextView.setTextColor(ec);


            StringBuilder builder = new StringBuilder();
            String travellersJsonString = cursor.getString(columnTravellers);

            // An empty JSON array string is skipped as well as a blank value, so such rows show no
            // traveller list.
            if (!TextUtils2.isBlank(travellersJsonString) && !"[]".equalsIgnoreCase(travellersJsonString)) {

                try {
                    // The traveller column is stored encrypted; CipherUtil derives the key from
                    // three string resources and the result is parsed as a JSON array of traveller
                    // objects.
                    String decrypted = CipherUtil.decryptDesEcb(CipherUtil.decryptDesCbcOrNull(context.getString(R.string.ASDADFGTT_sk), context.getString(R.string.ASDADFGTT_em),
                            context.getString(R.string.ASDADFGTT_ss)), travellersJsonString);
                    JSONArray jarr = new JSONArray(decrypted);
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject obj = jarr.getJSONObject(i);
                        String firstName = TextUtils2.emptyIfNull(obj.optString("first_name"));
                        String lastName = TextUtils2.emptyIfNull(obj.optString("last_name"));
                        String email = TextUtils2.emptyIfNull(obj.optString("email"));
                        // Stops checking once a match is found; first name, last name and email
                        // are each compared in lower case with the query.
                        if (!TextUtils2.isEmpty(getFragment().searchText) && !filterOnLastName) {
                            filterOnLastName = firstName.toLowerCase().contains(getFragment().searchText.toString().toLowerCase())
                                    || lastName.toLowerCase().contains(getFragment().searchText.toString().toLowerCase())
                                    || email.toLowerCase().contains(getFragment().searchText.toString().toLowerCase());
                        }
                        // Entries are joined with a comma and a line break, and the parts within
                        // an entry with single spaces, with the email in parentheses; travellers
                        // "X Y" and "Z" give "X Y,\nZ".
                        if (!TextUtils2.isEmpty(builder)) {
                            builder.append(",\n");
                        }
                        if (!TextUtils2.isBlank(firstName)) {
                            builder.append(firstName);
                        }

                        if (!TextUtils2.isBlank(lastName)) {
                            if (!TextUtils2.isEmpty(builder)) {
                                builder.append(" ");
                            }
                            builder.append(lastName);
                        }
                        if (!TextUtils2.isBlank(email)) {
                            if (!TextUtils2.isEmpty(builder)) {
                                builder.append(" ");
                            }
                            builder.append(String.format("(%s)", email));
                        }
                    }
                } catch (Exception e) {
                    // A decryption or parse failure is logged, and any travellers already appended
                    // are still shown.
                    ExceptionReporter.logException(e, false);
                }
            }

            // Rows are recycled, so each bind resets both the barrier references and the
            // constraints: with travellers the image and status are laid out around the
            // title-and-traveller barrier, and without them both are pinned to the parent's
            // bottom.
            if (!TextUtils2.isEmpty(builder)) {
                vh.travelersTextView.setText(builder);
                vh.travelersTextView.setVisibility(View.VISIBLE);
                vh.titleTravelerBarrier.setReferencedIds(vh.searchableIds);
                ConstraintSet set = new ConstraintSet();
                set.clone(vh.parentLayout);
                set.connect(R.id.travelImg, ConstraintSet.BOTTOM, R.id.barrier, ConstraintSet.BOTTOM, 0);
                set.connect(R.id.bookStatusTV, ConstraintSet.TOP, R.id.titleTravelerBarrier, ConstraintSet.BOTTOM, 0);
                set.connect(R.id.bookStatusTV, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                set.applyTo(vh.parentLayout);
            } else {
                ConstraintSet set = new ConstraintSet();
                set.clone(vh.parentLayout);
                set.connect(R.id.travelImg, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                set.connect(R.id.bookStatusTV, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                set.connect(R.id.bookStatusTV, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                set.applyTo(vh.parentLayout);
                vh.travelersTextView.setVisibility(View.GONE);
                vh.titleTravelerBarrier.setReferencedIds(vh.titleIds);
            }
            // A row that does not match a non-empty query is collapsed to a zero-size, gone view
            // instead of being removed from the cursor; a matching row gets full width and
            // wrap-content height again.
            if(!TextUtils2.isEmpty(getFragment().searchText) && !filterOnLastName){
                vh.itemView.setVisibility(View.GONE);
                vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
            }else{
                vh.itemView.setVisibility(View.VISIBLE);
                vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }

        private ApprovalTravelFragment getFragment() {
            return ApprovalTravelFragment.this;
        }

        /**
         * Inner class used to display an approval record.
         * <p>
         * The view will contain the following components
         * <p>
         * 1. Trip title
         * 2. Start and end dates
         * 3. Approval status
         * 4. List of travellers
         * 5. Settings button
         */
        final class TravelApprovalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final ConstraintLayout parentLayout;
            public final TextView titleTextView;
            public final TextView dateTextView;
            public final TextView statusTextView;
            public final TextView travelersTextView;
            final IconImageView travelImage;
            final Barrier titleTravelerBarrier;
            /**
             * Barrier references used when the traveller list is shown (title and travellers) and
             * when it is hidden (title only).
             */
            final int[] searchableIds = new int[]{R.id.titleNameTV, R.id.travelersTV};
            final int[] titleIds = new int[]{R.id.titleNameTV};
            /**
             * The trip position read from the cursor on each bind, not the adapter position; click
             * handling passes this value on.
             */
            public int position;

            public TravelApprovalViewHolder(final View itemView) {
                super(itemView);
                parentLayout = itemView.findViewById(R.id.parentCL);
                titleTextView = itemView.findViewById(R.id.titleNameTV);
                dateTextView = itemView.findViewById(R.id.dateTV);
                statusTextView = itemView.findViewById(R.id.bookStatusTV);
                travelersTextView = itemView.findViewById(R.id.travelersTV);
                travelImage = itemView.findViewById(R.id.travelImg);
                travelImage.setNoImageIcon("~");
                travelImage.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final boolean onLoadFailure() {
                        // Once the activity is gone, the fallback image is not set; in both cases
                        // false is returned to the loader.
                        if (isActivityGone()) {
                            return false;
                        }
                        travelImage.setVisibility(View.VISIBLE);
                        travelImage.setImageResource(R.drawable.default_destination_bkg);
                        return false;
                    }

                    @Override
                    public final void onLoadSuccess() {

                    }
                });
                itemView.findViewById(R.id.moreSettingBtn).setOnClickListener(this);
                titleTravelerBarrier = itemView.findViewById(R.id.titleTravelerBarrier);
                itemView.setOnClickListener(this);
            }

            /**
             * Handles the click events with the following rules.
             * <p>
             * 1. If it is a settings button click then open the dialog
             * for the displayed position.
             * 2. Otherwise, unless refreshing, open the trip for that position.
             *
             * @param view the clicked view
             */
            @Override
            public final void onClick(View view) {

                if (view.getId() == R.id.moreSettingBtn) {
                    DeleteTripDialog.show(position, getChildFragmentManager());
                } else{
                        // Taps are ignored while a refresh is running or after onDestroy has
                        // nulled the layout.
                        if (refreshLayout == null || refreshLayout.isRefreshing()) {
                            return;
                        }
                        ViewUtils.bounceAnimate(view);
                        ActivityUtils.logVoyageView(position,(BaseMtripActivity) getActivity());
                    }

            }
        }
    }

    /**
     * Implemented by the parent fragment or the activity to learn whether the search field has
     * focus.
     */
    public interface SearchVisibilityListener {

        void setSearchVisible(boolean searchVisible);
    }

}
