/*
 * Base fragment that loads the pois of one subject through a loader and shows them in a
 * sticky-header recycler grid, turning each row's compass as the device azimuth changes. onCreate
 * reads the subject id, symbol and category count from the arguments, onActivityCreated starts
 * loader 0, whose background work runs the query built by the subclass's createQuery, and
 * onLoadFinished puts in a new PoiCursorAdapter. The scrolling flag is shared state: it starts
 * true, is cleared once data is shown, is set again while the list moves or the cursor is swapped,
 * and blocks compass updates while true. Subclasses decide the query, the click action and whether
 * location is used.
 */
package com.velbevik.view.fragment.poi.nearby.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.Trip;
import com.velbevik.cursor.SelectCursorSource;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.LocationSensorFragment;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

/**
 * represente une liste de points d'interet (poi).
 */
public abstract class AbstractPoiListFragment extends LocationSensorFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    /**
     * True while the list is moving or waiting for data; compass updates, and location updates in
     * a subclass, are skipped while it is set.
     */
    protected boolean scrolling = true;
    protected int subjectId;
    /**
     * Number of categories in the subject; a row shows its category name only when this is above
     * 1.
     */
    protected int categoryCount;
    private String subjectSymbol;
    /**
     * Primary key of the current trip, refreshed on each background load.
     */
    private int referenceId;

    /**
     * Copy of usesLocation() taken in onActivityCreated; bind reads it to decide whether compasses
     * are shown.
     */
    private boolean locationAware;
    /**
     * Unit choice read once in onCreate and used when formatting every row distance.
     */
    private boolean useMetric;
    private final boolean enabled = true;

    private StickyListHeadersRecyclerGridView listView;

    public AbstractPoiListFragment() {
        scrolling = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(listView, true,
                2, getContext());

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle counts as scrolling, so onAzimuthChanged leaves rows
                // alone until the list settles.
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        };
        listView.addOnScrollListener(scrollListener);
        listView.setOnScrollListener(scrollListener);
    }

    abstract void onItemClick(int poiId, int position);

    public abstract boolean usesLocation();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached before the loader starts; later changes to usesLocation() do not reach
        // locationAware.
        locationAware = usesLocation();
        // Loader id 0 is the one a subclass restarts on location change and onDestroy destroys.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the list is reset and listView becomes null, which onLoadFinished and
        // onLoaderReset check before touching it.
        getLoaderManager().destroyLoader(0);
        if (listView != null) {
            listView.reset();
            listView = null;
        }
        subjectSymbol = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            subjectSymbol = bundle.getString("SUBJECT_SYMBOLE");
            categoryCount = bundle.getInt("ZCATEGORY_COUNT");
            subjectId = bundle.getInt("KY_CURRENT_SUBJECT");
        }
        // Read once per fragment, so a changed unit setting shows only in a new fragment.
        useMetric = AppSettings.isMetricDistance(context);
    }

    @Override
    public boolean isActive() {
        // A fragment that does not use location is always active; one that does is active only
        // while scrolling is true.
        return !usesLocation() || scrolling;
    }

    @Override
    public final void onAzimuthChanged(float azimuth) {
        // Works only while the list is idle and on screen; both are checked again for each row,
        // since the state can change during the loop.
        if (!scrolling && isVisible()) {
            int firstVisible;
            int lastVisible;
            // The end is the last visible position plus one when that is below the child count,
            // else the last visible position; e.g. first 3, last 7 with 5 children gives 8, not
            // below 5, so lastVisible is 7.
            firstVisible = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            last += 1;
            lastVisible = last < listView.getChildCount() ? last : last - 1;

            for (int i = firstVisible; i <= lastVisible; i++) {
                // Child views are counted from the first visible one, so position 3 above maps to
                // child 0; the loop stops once that index reaches the child count or the list
                // scrolls or hides.
                int pos = i - firstVisible;
                if (pos < listView.getChildCount() && !scrolling && isVisible()) {
                    View view = listView.getChildAt(pos);
                    Object tag = view.getTag();

                    // Rows carry their holder as tag, set in the PoiViewHolder constructor; views
                    // with any other tag are skipped.
                    if (tag instanceof PoiCursorAdapter.PoiViewHolder) {
                        PoiCursorAdapter.PoiViewHolder f = (PoiCursorAdapter.PoiViewHolder) tag;
                        if (f.compassView != null) {
                            if (CoordinateValidator.isValidCoordinate(f.latitude, f.longitude)) {
                                // Turns the compass using the row's coordinates stored at bind
                                // time together with the new azimuth.
                                f.compassView.setNorthOrientation(getDeclination(
                                        f.latitude, f.longitude, azimuth));
                            } else {
                                // A row without valid coordinates keeps its
                                // space but shows no compass.
                                f.compassView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }

    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                try {
                    // Runs on the loader thread; the current trip key is stored before the query,
                    // so it matches this load.
                    referenceId = Trip.getCurrent(SuggestionDao.getInstance(AbstractPoiListFragment.this.getContext())).pk;

                    // The subclass's source sets the centre and mode; this call passes the subject
                    // id and 1, with every other filter left at -1, null or false.
                    SelectCursorSource src = createQuery();
                    return CommonUtils.prepareCursor(
                            src.queryCursor(-1, subjectId, null, -1,
                                    null, null, null, null,
                                    1, -1,
                                    null, false, false, null, null,
                                    SuggestionDao.getInstance(AbstractPoiListFragment.this.getContext())));
                } catch (Exception e) {
                    // A failure is reported and gives a null cursor, which the adapter accepts
                    // because bindColumns skips null.
                    ExceptionReporter.report(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Results arriving after the activity is gone or the view is destroyed are dropped.
        if (!isActivityGone() && listView != null) {
            // A fresh adapter per load binds its column indexes to this cursor; clearing scrolling
            // then lets compass updates start.
            listView.swapAdapter(new PoiCursorAdapter(cursor), false);
            scrolling = false;
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        if (!isActivityGone() && listView != null) {
            // Removes the adapter so the list stops reading the cursor the loader is releasing.
            listView.swapAdapter(null, true);
        }
    }

    protected abstract SelectCursorSource createQuery();

    /**
     * Adapter over the loaded cursor; column indexes are looked up once per cursor and reused by
     * every bind.
     */
    final class PoiCursorAdapter extends SectionedCursorAdapter<RecyclerView.ViewHolder> {
        int idColumn;
        int nameColumn;
        int ratingColumn;
        int categoryNameColumn;
        int latitudeColumn;
        int longitudeColumn;
        int priceRangeColumn;
        int favoriteColumn;
        int distanceColumn;
        private int municipalityColumn;
        int pictureIdColumn;
        int pictureColumn;
        private int cityAreaColumn;
        private int usedInTripColumn;

        private int yelpColumn;

        /**
         * Taken from the map manager's showLabels at construction and passed to bindLocation for
         * every row.
         */
        final boolean showDistance;

        public PoiCursorAdapter(Cursor cursor) {
            super(cursor, 1);
            bindColumns(cursor);

            showDistance = MapManager.obtain(getContext()).showLabels;
        }

        private void bindColumns(Cursor cursor) {
            // With a first null cursor every index stays 0; a later null swap keeps the old
            // indexes.
            if (cursor == null) return;

            // getColumnIndex returns -1 for a missing column, and only distanceColumn is checked
            // for that in bind.
            idColumn = cursor.getColumnIndex("_id");

            municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
            categoryNameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
            latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            priceRangeColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
            usedInTripColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
            pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            yelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1010 picks the layout with a picture, any other type the one without; see
            // getItemViewType.
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 1010 ?
                            R.layout.guide_browser_list_activity_row_around_picture :
                            R.layout.guide_browser_list_activity_row_around_no_picture, parent, false);
            return new PoiViewHolder(v);
        }
        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder viewHolder,
                                             Cursor cursor,
                                             int position) {
            getClass().getName();
            ((PoiViewHolder) viewHolder).bind((Cursor) getItem(position));
        }

        @Override
        public final int getItemViewType(int position) {
            // Rows default to 1001, the no-picture layout, and get 1010 when their picture string
            // is not blank; a failure reading the row is reported and the row keeps 1001.
            int result = 1001;
            try {
                Cursor cursor = (Cursor) getItem(position);
                if (!TextUtils2.isBlank(cursor.getString(pictureColumn))) {
                    result = 1010;
                }
            } catch (Exception e) {
                ExceptionReporter.report(e, false);
            }
            return result;
        }

        @Override
        public final Cursor swapCursor(Cursor newCursor) {
            // Column indexes are rebound before the parent switches cursors, since a new cursor
            // may order its columns differently.
            bindColumns(newCursor);
            // Sets scrolling so compass updates pause while the new rows bind.
            scrolling = true;
            return super.swapCursor(newCursor);
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
            // No header views are made here: this returns null and bindHeaderViewHolder does
            // nothing.
            return null;
        }

        @Override
        public final void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        }

        @Override
        public final long getItemIdForCursor(Cursor cursor) {
            return 0;
        }

        /**
         * Holds one row's views plus the poi id, coordinates and cursor position that click and
         * compass handling read after binding.
         */
        final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final PositionImageView photoView;
            public final TextView titleView;
            public final TextView distanceView;
            public TextView cityAreaView;
            public TextView favoriteView;
            public final TextView addressView;
            public RatingTextView ratingView;

            public int poiId;
            public double latitude;
            public double longitude;
            /**
             * Null when the inflated layout has no compass view; every use checks for that.
             */
            private final CompassView compassView;
            private final View separatorView;
            protected int position;

            public PoiViewHolder(View itemView) {
                super(itemView);
                // Tagging the row view with its holder lets onAzimuthChanged reach the holder from
                // a child view.
                itemView.setTag(this);

                cityAreaView = itemView.findViewById(R.id.cityAreaTV);
                separatorView = itemView.findViewById(R.id.separatorPointTV);
                distanceView = itemView.findViewById(R.id.poiDistanceTV);
                titleView = itemView.findViewById(R.id.poiTitleTV);
                ratingView = itemView.findViewById(R.id.poiRatingBarRB);
                addressView = itemView.findViewById(R.id.poiAdressTV);
                favoriteView = itemView.findViewById(R.id.favoriteIV);
                photoView = itemView.findViewById(R.id.photoIV);
                compassView = itemView.findViewById(R.id.compassCV);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                onItemClick(poiId, position);
            }

            public final void bind(Cursor cursor) {
                getClass().getName();
                poiId = cursor.getInt(idColumn);
                // Stored so a click can pass the row's cursor position to onItemClick.
                position = cursor.getPosition();
                distanceView.setVisibility(View.VISIBLE);

                String title = cursor.getString(nameColumn);

                // photoView is null when the inflated layout has no photoIV view, and the image
                // step is then skipped.
                if (photoView != null) {
                    photoView.symbol = subjectSymbol;
                    photoView.setVisibility(View.VISIBLE);
                    ImageLoader.load(photoView,
                            cursor.getString(pictureColumn),
                            cursor.getInt(pictureIdColumn));
                }

                titleView.setText(title);

                ratingView.setRating(cursor.getFloat(ratingColumn));

                ratingView.setFavorite(cursor.getInt(favoriteColumn) == 1);

                String catName = cursor.getString(categoryNameColumn);
                // The category shows only when named and the subject has more than one category;
                // e.g. categoryCount 1 hides even a named category.
                boolean showCategory = !TextUtils2.isBlank(catName) && categoryCount > 1;
                ItemBinder.setTextOrHide(addressView, catName, showCategory);
                boolean result = ItemBinder.bindLocation(cityAreaView,
                        showDistance, cursor);
                // The separator appears only when both the location text (bindLocation returned
                // true) and the category are shown.
                if (result && showCategory) {
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    separatorView.setVisibility(View.GONE);
                }

                latitude = cursor.getDouble(latitudeColumn);
                longitude = cursor.getDouble(longitudeColumn);
                // The distance column holds a cosine, converted to metres and formatted in the
                // chosen unit; without the column the text is emptied.
                if (distanceColumn != -1) {
                    double cosine = cursor.getDouble(distanceColumn);
                    distanceView.setText(GeoUtils.formatDistance(GeoUtils.cosineToMeters(cosine), useMetric, getContext()));
                } else {
                    distanceView.setText("");
                }

                if (compassView != null) {
                    // The compass shows only when location is used, the coordinates are valid and
                    // the fragment is visible; otherwise it is hidden but keeps its space.
                    if (locationAware && CoordinateValidator.isValidCoordinate(latitude, longitude)
                            && isVisible()) {
                        compassView.setVisibility(View.VISIBLE);
                        compassView.setNorthOrientation(getDeclination(latitude, longitude));
                    } else {
                        compassView.setVisibility(View.INVISIBLE);
                    }
                }

                boolean priceVisible;
                String sku = CursorReader.readText(cursor, "ZCITY_ZSKU");
                // The price is read only for cities whose sku does not contain "_mtrip"; other rows get 0.
                priceVisible = !sku.contains("_mtrip");
                if (priceVisible) {
                    int price = cursor.getInt(priceRangeColumn);
                    ratingView.setPrice(price);
                } else {
                    ratingView.setPrice(0);
                }
            }
        }
    }
}
