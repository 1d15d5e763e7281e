/*
 * Searches POIs by name and shows the hits in a recycler list. Each text change stores the query
 * and calls scheduleSearch, which waits 700 ms before restarting loader 0 with the query in a
 * Bundle. The loader queries a LocationCursor off the main thread, then onLoadFinished installs a
 * fresh PoiCursorAdapter and hides the progress view. The adapter's view holders route taps
 * through PoiItemClickListener to the parent SearchFragment's host. Saving or deleting a place
 * reruns the current query.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.cursor.LocationCursor;
import com.velbevik.poi.CursorReader;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.browse.GuideBrowserFragment.PictureRowHolder;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

/**
 * More search fragment - contains search text field and a list view to display search
 * results from poi database.
 */
public class PoiSearchFragment extends MtripBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SubjectCategoryDialog.CategorySelectListener, AddPlaceDialogFragment.AddPlaceCallback, SubjectPickerDialog.SubjectSelectionListener, SearchFragment.SearchQueryListener {
    
    /**
     * The query is stored under the same literal that getArgumentKey() returns, which is the key
     * onCreate reads back, so both literals must stay equal.
     */
    public static PoiSearchFragment newInstance(String query) {
        PoiSearchFragment f = new PoiSearchFragment();

        Bundle args = new Bundle();
        args.putString("facebook-session", query);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Displays poi search results on a list.
     */
    final class PoiCursorAdapter extends CursorRecyclerAdapter {
        /**
         * Read once from MapManager when the adapter is created, then passed to
         * ItemBinder.bindLocation for every row.
         */
        private final boolean showLabels;
        
        public PoiCursorAdapter(Cursor c, Context context) {
            super(c);
            
            MapManager mapManager = MapManager.obtain(context);
            showLabels = mapManager.showLabels;
        }
       
        /**
         * Fills one row from the cursor's current position. The cursor must expose every column
         * read here by name. ZA_ZDISTANCE is the only one checked for presence before use.
         */
        @Override
        public final void bindCursorToHolder(final RecyclerView.ViewHolder h, final Cursor cursor, final int position) {
            PoiViewHolder holder = (PoiViewHolder)h;
            
            final boolean showLabels = this.showLabels;
            final Location location = PoiSearchFragment.this.location;
            final boolean metric = useMetricUnits;
            
            // Remember row id
            holder.poiId = DatabaseAccess.getIntColumn(cursor, "_id");
            holder.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
            
            holder.pictureRow.onCursorChanged(cursor);
            
            // Set place title and rating
            holder.titleView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            holder.ratingView.setRating(cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING")));
            
            // Show the category name in the address line
            holder.addressView.setText(cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME")));
            
            ItemBinder.bindLocation(holder.cityAreaView, showLabels, cursor);

           
            // Display distance to user location, if known
            holder.distanceView.setVisibility(View.VISIBLE);
            // Distance text has three cases. If the user location is known and the cursor has
            // ZA_ZDISTANCE, that value is converted with GeoUtils.cosineToMeters. If the location
            // is known without that column, the distance is computed from the row's latitude and
            // longitude. With no location, the text is empty.
            if ((location != null) && (cursor.getColumnIndex("ZA_ZDISTANCE") != -1)) {
                double cosineDistance = cursor.getDouble(cursor.getColumnIndex("ZA_ZDISTANCE"));
                double distanceMeters = GeoUtils.cosineToMeters(cosineDistance);
                
                
                holder.distanceView.setText(GeoUtils.formatDistance(distanceMeters, metric, holder.distanceView.getContext()));
            } else if(location !=null){
            	double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                holder.distanceView.setText(GeoUtils.formatDistance(GeoUtils.distanceMeters(location.getLatitude(), location.getLongitude(), lat, lon), metric, holder.distanceView.getContext()));
            }else{
                // Cleared explicitly because holders are recycled and could otherwise keep the
                // distance of an earlier row.
                holder.distanceView.setText("");
            }
            
            final String state = CursorReader.readText(cursor, "ZCITY_ZSKU");
            
            final boolean enrichedState = state.contains("_mtrip");
            // The price range is read only for rows whose ZCITY_ZSKU does not contain "_mtrip"; other rows get 0.
            if (!enrichedState) {
                holder.ratingView.setPrice(cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE")));
            } else {
                holder.ratingView.setPrice(0);
            }
        }

        /**
         * Every row uses the same layout, whatever the viewType.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.more_search_poi_list_activity_row, parent, false);

            return new PoiViewHolder(view);
        }
    }

    /**
     * Holds the row's views plus the ids PoiItemClickListener needs. poiId and subjectId are
     * overwritten on each bind, so a click reports the row currently shown.
     */
    final class PoiViewHolder extends RecyclerView.ViewHolder {
        /**
         * Gives the click listener access to the enclosing fragment's search host and current
         * query.
         */
        final PoiSearchFragment owner = PoiSearchFragment.this;
        final PictureRowHolder pictureRow;
        final TextView titleView;
        final RatingTextView ratingView;
        final TextView cityAreaView;
        final TextView distanceView;
        final TextView addressView;
        
        public int poiId;
        public int subjectId;

		public PoiViewHolder(View view) {
			super(view);

			cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
			distanceView = (TextView) view.findViewById(R.id.poiDistanceTV);
			titleView = (TextView) view.findViewById(R.id.poiTitleTV);
			ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
			addressView = (TextView) view.findViewById(R.id.poiAdressTV);
			pictureRow = new PictureRowHolder(false, true, view);

			// The listener is attached once per holder, not once per bind, and it reads the
			// holder's fields at click time.
			view.setOnClickListener(new PoiItemClickListener(this));
		}
    }
    
    /**
     * searchEditText and waitingView are package-private because CleanClickListener reaches into
     * them directly.
     */
    EditText searchEditText;
    private View cleanButton;
    
    View waitingView;

    private StickyListHeadersRecyclerGridView resultList;
    
    /**
     * Latest search text. It is set from the arguments, the text watcher and scheduleSearch, and
     * read by queryRunnable, row clicks and the place callbacks.
     */
    String query;

    /**
     * When null, rows show no distance text.
     */
    private Location location;
    
    private boolean useMetricUnits; 
    
    public static String getArgumentKey() {
		return "facebook-session";
	}
	
	/**
	 * Runs after the debounce delay. It copies the current query into a fresh Bundle and restarts
	 * loader 0, so a load for an older query is replaced rather than delivered.
	 */
	private Runnable queryRunnable = new Runnable() {
		@Override
		public final void run() {
				if (isActivityGone()) {return;}
				Bundle args = new Bundle();
				args.putString(getArgumentKey(), PoiSearchFragment.this.query);
				getLoaderManager().restartLoader(0, args, PoiSearchFragment.this);
		}
	};
	
	/**
	 * Bound to the looper of the thread that creates the fragment; queryRunnable is posted there.
	 */
	private Handler handler = new Handler();
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        if (args != null) {
            query = args.getString(getArgumentKey());
        }
    }

    /**
     * Loader 0 is destroyed and the handler and runnable are nulled. scheduleSearch checks both
     * for null, so calls to it after this point post nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        
        query = null;
        
        if (resultList != null) {
            resultList.reset();
            resultList = null;
        }
        
        location = null;
        handler = null;
        queryRunnable = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_poi_fragment_new, container, false);
    }

    /**
     * Wires up the list, the progress view, the clear button and the text watcher. Setting a saved
     * query at the end goes through the watcher, which schedules the first search.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        final Context context = this.getContext();

        this.resultList = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.applyStyle(this.resultList, false, 1, context);

        this.useMetricUnits = AppSettings.isMetricDistance(context);

        this.waitingView = view.findViewById(R.id.waitingPB);
        
        {
            this.searchEditText = (EditText) view.findViewById(R.id.searchEditText);
    
            this.cleanButton = view.findViewById(R.id.cleanITV);
            this.cleanButton.setOnClickListener(new CleanClickListener(this));
            // Starts hidden; the text watcher later switches it between VISIBLE and INVISIBLE.
            this.cleanButton.setVisibility(View.GONE);
            
            // beforeTextChanged shows the progress view and afterTextChanged hides it again within
            // the same edit. In between, onTextChanged stores the new query and schedules the
            // search.
            this.searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable s) {
                    if (waitingView != null) {
                        waitingView.setVisibility(View.INVISIBLE);
                    }
                }
                
                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    if (waitingView != null) {waitingView.setVisibility(View.VISIBLE);}
                }
                
                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    if (isActivityGone()) {return;}
                    
                    // True for blank text, which hides the clear button; any non-blank text shows
                    // it.
                    final boolean cleanButtonVisible = CommonUtils.isBlank(s);
                    
                    if (cleanButton != null) {cleanButton.setVisibility(cleanButtonVisible ? View.INVISIBLE : View.VISIBLE);}
                    
                    PoiSearchFragment.this.query = s.toString();
                    PoiSearchFragment.this.scheduleSearch(PoiSearchFragment.this.query);
                }
            });
            if (!TextUtils2.isBlank(this.query)) {
                this.searchEditText.setText(this.query);
            }

            // Focus is requested only when this fragment is the visible pager page.
            if (this.getUserVisibleHint()) {
                ViewUtils.focusEditText(this.searchEditText);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getContext();
        AnalyticsReporter.logActivityView("Search POI");
    }
    
    /**
     * The returned loader ignores the id and reads the query from the args Bundle posted by
     * queryRunnable.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(final int arg0, final Bundle args) {
        return new CursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                String string = args.getString(getArgumentKey());
                // Blank text, or text equal to the search hint string ignoring case, yields a null
                // result, which onLoadFinished still passes to a new adapter.
                if (TextUtils2.isBlank(string) || string.equalsIgnoreCase(PoiSearchFragment.this.getString(R.string.Search_Poi_or_street_by_name))) {
                    return null;
                }
                
                return CommonUtils.prepareCursor(new LocationCursor(PoiSearchFragment.this.location).queryCursor(0, -1, null, -1, null, null, null, string, 1, -1, null, false, false, null, null, SuggestionDao.getInstance(PoiSearchFragment.this.getContext())));
            }
        };
    }
    
    @Override
    public final void onSubjectPicked(final int subject) {
        SubjectCategoryDialog.showDialog(subject, getChildFragmentManager());
    }

    /**
     * Ignored once the list is released or the activity is gone. Otherwise each result replaces
     * the whole adapter rather than swapping its cursor.
     */
    @Override
    public final void onLoadFinished(final Loader<Cursor> arg0, final Cursor cursor) {
        if ((resultList == null) || isActivityGone()) {return;}
        resultList.setAdapter(new PoiCursorAdapter(cursor, this.getContext()));
        this.hideWaiting();
    }

    @Override
    public final void onLoaderReset(final Loader<Cursor> arg0) {
        if ((resultList == null) || isActivityGone()) {return;}
        
        resultList.setAdapter(null);
        this.hideWaiting();
    }

    /**
     * Opens the nearby-POI screen for the chosen category and subcategory in this fragment's child
     * fragment manager, passing -1 and false for the other arguments.
     */
    @Override
    public final void onCategorySelected(final int category, final int subCategory, final boolean fromDialog) {
        final FragmentManager parentFragmentManager = this.getChildFragmentManager();
        ActivityNavigator.showNearbyPoiFragment(-1, category, subCategory, -1, false, parentFragmentManager);
    }

    private void hideWaiting() {
        if (waitingView != null) {waitingView.setVisibility(View.INVISIBLE);}
    }

    /**
     * Called by the parent pager's getItemPosition on each refresh. Here it only focuses the
     * search field.
     */
    @Override
    public final void onQueryChanged(final String query) {
        if (isActivityGone()) {return;}
        ViewUtils.focusEditText(searchEditText);
    }
    
    /**
     * Each call cancels the pending queryRunnable and reposts it 700 ms later. Typing p, pa and
     * par less than 700 ms apart therefore triggers a single load, for par. Nothing happens once
     * the activity is gone or after onDestroy.
     */
    public final void scheduleSearch(final String query) {
    	if (this.isActivityGone())  {return;}
    	
        this.query = query;
        if ((this.handler != null) && (this.queryRunnable != null)) {
            this.handler.removeCallbacks(this.queryRunnable);
            this.handler.postDelayed(this.queryRunnable, 700L);
        }
    }

    /**
     * Saving and deleting a place both rerun the current query through the same debounce, so the
     * list reflects the change.
     */
    @Override
    public final void onPlaceSaved(final int place, final boolean addToTrip) {
        this.scheduleSearch(this.query);
    }

    @Override
    public final void onPlaceDeleted() {
        this.scheduleSearch(this.query);
    }
}
