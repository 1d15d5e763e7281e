/*
 * Shows rows from a database cursor in a sticky-header recycler list, each with a compass arrow
 * pointing toward its coordinates. One loader (id 0) runs the query in the background through the
 * subclass's createPoiModel, and onLoadFinished installs a fresh AirportAdapter and clears the
 * id-to-position cache. Location and azimuth updates only act while the list is idle and visible,
 * and only when the last location lies inside the host's bounding box, which each load re-reads.
 * Row clicks and scrollToId share the adapter's selectedId to highlight one row and tell the
 * subclass which row was chosen.
 */
package com.velbevik.view.fragment.airport;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.cursor.LocationSortedSource;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.poi.CursorReader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.LocationSensorFragment;
import com.velbevik.view.fragment.browse.GuideBrowserFragment;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

public abstract class AirportListFragment extends LocationSensorFragment
    implements LoaderManager.LoaderCallbacks {

  /**
   * Maps a row's _id to its cursor position. scrollToId fills it lazily, and it is emptied
   * whenever a new cursor is bound.
   */
  private SparseIntArray positionCache = new SparseIntArray();
  protected int currentSubject;
  /**
   * Written on the loader's background thread and read on the UI thread, hence volatile. While it
   * is null, compass updates and location-driven reloads are skipped.
   */
  private volatile BoundingBox locationFilter;
  /**
   * Starts true so nothing reacts to sensors before the first load finishes. onLoadFinished clears
   * it, and swapCursor sets it again.
   */
  private boolean scrolling = true;
  private boolean compassEnabled;
  private String subjectSymbol;
  private StickyListHeadersRecyclerGridView recyclerView;
  private Location lastLocation;

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.recycler_view_layout, container, false);
    recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
    UtilsRecyclerView.applyStyle(recyclerView, true, 34, getContext());
    RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Any non-idle state, dragging or settling, counts as scrolling, which pauses compass
        // redraws and reloads.
        scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
      }
    };
    recyclerView.removeOnScrollListener(listener);
    recyclerView.addOnScrollListener(listener);
    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Captured once here, and bindCursorToHolder reads this copy rather than calling the abstract
    // method on every bind.
    compassEnabled = isCompassEnabled();
    // Id 0 is the only loader, and restartLoader and onDestroy use the same id.
    getLoaderManager().initLoader(0, null, this);
  }

  public abstract boolean isCompassEnabled();

  @Override public final void onLocationUpdate(final int trackingDuration,
      final int provider, final Location location) {
    super.onLocationUpdate(trackingDuration, provider, location);
    // A reload needs a location that differs from the last one, an idle and visible list, and a
    // location inside the host's bounding box. Otherwise the location is only remembered.
    if (!GeoUtils.isSameLocation(lastLocation, location)
        && !scrolling && isVisible() && !isActivityGone()) {
      if (locationFilter != null && location != null && locationFilter.contains(location)) {
        // Stored before the restart so that rows bound from the new cursor see the location that
        // triggered it.
        lastLocation = location;
        restartLoader();
        return;
      }
    }
    lastLocation = location;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    getLoaderManager().destroyLoader(0);
    if (recyclerView != null) {
      recyclerView.reset();
      recyclerView = null;
    }
    subjectSymbol = null;
    locationFilter = null;
    lastLocation = null;
    // Fields are nulled after being cleared, and scrollToId checks recyclerView and positionCache
    // for null before using them.
    if (positionCache != null) {
      positionCache.clear();
      positionCache = null;
    }
  }

  public final void restartLoader() {
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // The key must match the one AirportMapFragment.newInstance writes. Every RowHolder passes
    // this symbol to its info panel.
    subjectSymbol = args != null ? args.getString("SUBJECT_SYMBOLE") : null;
  }

  @Override public final void onAzimuthChanged(final float azimuth) {
    if (scrolling) {
      return;
    }
    // Arrows are only turned while the last location is inside the host's area; otherwise rows
    // keep their last orientation.
    if (!isVisible() || isActivityGone() || locationFilter == null || lastLocation == null) {
      return;
    }
    if (!locationFilter.contains(lastLocation)) {
      return;
    }
    // Children are indexed from 0 at the first visible adapter position, so adapter position i
    // maps to child i - first.
    int first = recyclerView.getFirstVisiblePosition();
    int last = recyclerView.getLastVisiblePosition();
    int next = last + 1;
    // The extra position is kept only while it is below the child count, and the loop's own
    // child-count check still stops at the last child.
    if (next < recyclerView.getChildCount()) {
      last = next;
    }
    for (int i = first; i <= last; i++) {
      int currentChildIndex = i - first;
      if (currentChildIndex >= recyclerView.getChildCount()) {
        break;
      }
      // Rechecked for every row, so the remaining rows are left alone once the list scrolls or is
      // no longer shown.
      if (scrolling || !isVisible() || isActivityGone()) {
        return;
      }
      final View currentChild = recyclerView.getChildAt(currentChildIndex);
      // The RowHolder constructor stores itself as the view tag, which maps a child view back to
      // its row coordinates.
      final Object holder = currentChild.getTag();
      if (!(holder instanceof AirportAdapter.RowHolder)) {
        continue;
      }
      final AirportAdapter.RowHolder rowHolder =
          (AirportAdapter.RowHolder) holder;
      // A row without a valid coordinate hides its arrow rather than pointing it anywhere.
      if (!CoordinateValidator.isValidCoordinate(rowHolder.latitude, rowHolder.longitude)) {
        rowHolder.compass.setVisibility(View.INVISIBLE);
        continue;
      }
      rowHolder.compass.setNorthOrientation(getDeclination(rowHolder.latitude, rowHolder.longitude,
          azimuth));
    }
  }

  @Override public final boolean isActive() {
    return !isCompassEnabled() || scrolling;
  }

  @Override public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity()) {
      @Override public final Object loadInBackground() {
        return loadCursor();
      }

      private Cursor loadCursor() {
        try {
          // Refreshed from the host on every load, so later location checks compare against the
          // box that was current at the last query.
          locationFilter = getParentFragment() instanceof AirportMapFragment.MapHost ? ((AirportMapFragment.MapHost) getParentFragment()).getLocationFilter() : null;
          // Only currentSubject and the model from createPoiModel vary between loads; every other
          // argument is fixed.
          return CommonUtils.prepareCursor(createPoiModel()
              .queryCursor(-1, currentSubject, null, -1,
                  "name", null, null, null, 1, -1, null, false, false, null, null,
                  SuggestionDao.getInstance(AirportListFragment.this.getContext())));
        } catch (Exception e) {
          ExceptionReporter.logException(e, false);
          // The null result reaches onLoadFinished, which then builds the adapter around a null
          // cursor.
          return null;
        }
      }
    };
  }

  @Override public final void onLoadFinished(final Loader loader, final Object data) {
    final Cursor cursor = (Cursor) data;
    if (!isActivityGone() && recyclerView != null) {
      // Positions cached for the old cursor do not apply to the new one.
      positionCache.clear();
      recyclerView.setAdapter(new AirportAdapter(cursor));
      // Clears the initial or swap-set flag so that compass and location updates resume.
      scrolling = false;
    }
  }

  @Override public final void onLoaderReset(final Loader loader) {
    if (!isActivityGone() && recyclerView != null) {
      // Detaches the adapter so the list no longer binds from the loader's old cursor.
      recyclerView.setAdapter(null);
    }
  }

  public final void scrollToId(final int id) {
    try {
      if (recyclerView == null || isActivityGone() || positionCache == null) {
        return;
      }
      RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
      if (adapterBase == null) {
        return;
      }
      AirportAdapter adapter = (AirportAdapter) adapterBase;
      adapter.selectedId = id;
      // An id of zero or below only changes the highlight and does not scroll. The adapter's
      // default of -1 selects nothing.
      if (id <= 0) {
        adapterBase.notifyDataSetChanged();
        return;
      }
      // -500 marks an id whose position is not cached yet
      Integer position = positionCache.get(id, -500);
      // A cached position scrolls without touching the cursor.
      if (position != -500) {
        recyclerView.scrollToPositionWithOffset(position);
        adapterBase.notifyDataSetChanged();
        return;
      }
      Cursor cursor = adapter.cursor;
      if (cursor == null) {
        return;
      }
      // Walks the cursor from its start and caches each id it passes until the wanted one is
      // found. For example, looking up the id at position 3 caches positions 0 to 3, so later
      // lookups of those ids skip the scan.
      cursor.moveToPosition(-1);
      while (!isActivityGone() && cursor.moveToNext()) {
        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        position = cursor.getPosition();
        // For a duplicate id, the first position seen is kept.
        if (positionCache.get(rowId, -500) == -500) {
          positionCache.put(rowId, position);
        }
        if (id != rowId) {
          continue;
        }
        recyclerView.scrollToPositionWithOffset(position);
        adapterBase.notifyDataSetChanged();
        return;
      }
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
  }

  abstract void onMapViewChanged(int selectedId, int position);

  protected abstract LocationSortedSource createPoiModel();

  /**
   * Binds one cursor row per RowHolder and owns selectedId, the highlighted row that row clicks
   * and scrollToId both set.
   */
  final class AirportAdapter extends CursorRecyclerAdapter {

    final boolean useMetricUnits;
    int selectedId = -1;

    public AirportAdapter(final Cursor cursor) {
      super(cursor);
      // Read once per adapter, and a new adapter is built on every load, so a changed setting
      // shows after the next load.
      useMetricUnits = MapManager.obtain(getContext()).showLabels;
    }

    @Override public final Cursor swapCursor(final Cursor cursor) {
      // Any cursor swap pauses sensor-driven updates until onLoadFinished clears the flag.
      scrolling = true;
      return super.swapCursor(cursor);
    }

    @Override public final void bindCursorToHolder(final RecyclerView.ViewHolder itemHolder,
        final Cursor currentCursor, final int position) {
      final RowHolder holder = (RowHolder) itemHolder;
      // Reads from the cursor as positioned by getItem(position), not from the passed
      // currentCursor.
      final Cursor cursor = (Cursor) getItem(position);
      holder.getClass().getName();
      int rowId = DatabaseAccess.getIntColumn(cursor, "_id");
      holder.rowId = rowId;
      holder.position = cursor.getPosition();
      holder.distance.setVisibility(View.VISIBLE);
      final String area = DatabaseAccess.getString(cursor, "ZA_ZNAME");
      holder.infoPanel.onCursorChanged(cursor);
      holder.title.setText(area);
      final String category = DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME");
      final boolean isEmpty = TextUtils2.isBlank(category);
      // The category line is hidden when the category is blank.
      ItemBinder.setTextOrHide(holder.address, category, !isEmpty);
      ItemBinder.bindLocation(holder.cityArea, useMetricUnits, cursor);
      holder.latitude = CursorReader.readDouble(cursor, "ZA_ZLATITUDE");
      holder.longitude = CursorReader.readDouble(cursor, "ZA_ZLONGITUDE");
      holder.distance.setText("");
      if (holder.compass != null) {
        // The arrow shows only when the compass is enabled, both coordinates are non-zero, the
        // fragment is visible and the last location lies inside the host's bounding box. Otherwise
        // it is made invisible.
        if (!compassEnabled ||
            holder.longitude == 0.0 || holder.latitude == 0.0 ||
            !AirportListFragment.this.isVisible() ||
            locationFilter == null ||
            lastLocation == null ||
            !locationFilter.contains(lastLocation)) {
          holder.compass.setVisibility(View.INVISIBLE);
        } else {
          holder.compass.setVisibility(View.VISIBLE);
          holder.compass.setNorthOrientation(getDeclination(holder.latitude, holder.longitude));
        }
      }

      // The highlight is recomputed on every bind, so a notifyDataSetChanged after a selection
      // change repaints all rows correctly.
      if (selectedId > 0 && (selectedId == rowId)) {
        holder.selectionBackground
            .setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_selected);
      } else {
        holder.selectionBackground
            .setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
      }
    }

    @Override public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
        final int viewType) {
      return new RowHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.guide_browser_list_airport_row, parent, false));
    }

    protected final class RowHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

      final TextView cityArea, distance, address, title;
      final CompassView compass;
      final GuideBrowserFragment.PictureRowHolder infoPanel;
      int rowId, position;
      double latitude, longitude;
      View selectionBackground;

      public RowHolder(final View itemView) {
        super(itemView);
        // The tag lets onAzimuthChanged find this holder from a child view.
        itemView.setTag(this);
        selectionBackground = itemView.findViewById(R.id.fakeBkgView);
        cityArea = (TextView) itemView.findViewById(R.id.cityAreaTV);
        distance = (TextView) itemView.findViewById(R.id.poiDistanceTV);
        title = (TextView) itemView.findViewById(R.id.poiTitleTV);
        address = (TextView) itemView.findViewById(R.id.poiAdressTV);
        infoPanel = new GuideBrowserFragment.PictureRowHolder(false, false, itemView);
        infoPanel.symbol = subjectSymbol;
        compass = (CompassView) itemView.findViewById(R.id.compassCV);
        // Stays hidden until a bind decides the compass may show.
        compass.setVisibility(View.INVISIBLE);
        itemView.setOnClickListener(this);
      }

      @Override public void onClick(View v) {
        // Updates the highlight and passes the row id and cursor position to the subclass. It then
        // rebinds every row so the previous highlight is cleared.
        selectedId = rowId;
        onMapViewChanged(rowId, position);
        notifyDataSetChanged();
      }
    }
  }
}
