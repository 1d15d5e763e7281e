/*
 * Lists places near the user's accommodation with multi-select categories, search and favourites
 * on by default, grouping rows under area headers. Queries go through a DateRangeCursor, with the
 * most recent cached location as the extra argument. The saved selection position is reapplied on
 * resume and after every location update. Back either closes the search or clears this list's
 * session keys and goes to the trip or map, while the add and map buttons get listener objects
 * that call the static onActionButtonClick and onMapButtonClick.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DateRangeCursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.guidebrowser.SubjectLoaderDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.map.GuideBrowserMapNearMyAccomodationActivity;
import com.tahiti.R;

public class NearAccomodationListFragment extends GuideBrowserFragment implements SubjectPickerDialog.SubjectSelectionListener {
    @Override
    protected final boolean isGuideMode() {
        return false;
    }

    @Override
    public final boolean handleBackPressed() {
        // The category selection is cleared and the scroll position kept on every back press. The
        // press is always consumed, so the caller's default back handling never runs.
        clearCategorySelection();
        this.keepScrollPosition = true;
        if (this.searchOpen) {
            closeSearch(true);
        } else {
            // Leaving removes all eight saved-state keys at once, so the next visit starts fresh.
            this.session.removeKeys(getPoiIdKey(), getPositionKey(), getSelectionKey(), getCategoryKey(), getMessageKey(), getSearchOpenKey(), getOptionsKey(), getMunicipalityKey());
            ActivityNavigator.openTripOrMap(true, getActivity());
        }
        return true;
    }

    @Override
    protected final boolean isMultiSelect() {
        return true;
    }

    @Override
    protected final boolean isSearchEnabled() {
        return true;
    }

    @Override
    public final boolean isHighlightEnabled() {
        return false;
    }

    @Override
    final boolean isFilterAvailable(DatabaseAccess databaseAccess) {
        // A filter is offered only when CategoryQueries does not require all subjects to be
        // selected.
        return !CategoryQueries.shouldAllSubjectsBeSelected(databaseAccess);
    }

    @Override
    protected final boolean isFavoriteDefault() {
        return true;
    }

    @Override
    public final void toggleCategorySelected(int variant) {
        // The variant argument is ignored; each call recomputes the all-subjects selection through
        // the shared SuggestionDao instance.
        CategoryQueries.updateAllSubjectsSelection(SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final void refreshItems(int titleResId, int defaultCategoryId, String query) {
        // The 111000 value and the false flag go to CameraFragment unchanged, along with the
        // title, subject, category and query.
        CameraFragment.showPoiInMapMode(111000, titleResId, this.subjectId, defaultCategoryId, false, query, getChildFragmentManager());
        // getView() must be non-null here, and
        // hiding uses the search field's window token.
        if (this.searchOpen) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().findViewById(R.id.searchEditText).getWindowToken(), 0);
        }
    }

    @Override
    final SectionedCursorAdapter createAdapter() {
        return new AreaHeaderAdapter();
    }

    @Override
    final void setupAddButton(View item) {
        // Only the click listener is attached; visibility stays as the layout set it.
        item.setOnClickListener(new NearAccomodationActionListener(this));
    }

    @Override
    public final void onAddPlaceClick() {
        // Without a positive subject id, the subject loader dialog is shown instead of the
        // provider dialog.
        if (this.subjectId <= 0) {
            SubjectLoaderDialog.showDialog(getChildFragmentManager());
            return;
        }
        ActivityNavigator.showProviderOwnerDialog(this.subjectId, true, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    @Override
    final void setupMapButton(View item) {
        item.setVisibility(View.VISIBLE);
        item.setOnClickListener(new NearAccomodationMapListener(this));
    }

    @Override
    public final void onSubjectPicked(int subjectId) {
        // Opens the provider owner dialog for the picked subject id rather than for
        // this.subjectId.
        ActivityNavigator.showProviderOwnerDialog(subjectId, true, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    @Override
    public final CursorSource getQueryHelper() {
        return new DateRangeCursor();
    }

    @Override
    protected final Object getExtraQueryArg() {
        // Read from the LocationCache singleton on each call, so each query gets the location
        // cached at that moment.
        return LocationCache.getInstance().getRecentLocation();
    }

    @Override
    public final void onLocationUpdate(int locationVersion, int locationAge, Location location) {
        // Base handling runs first, then the saved selection is reapplied.
        super.onLocationUpdate(locationVersion, locationAge, location);
        restoreSelection();
    }

    @Override
    public void onResume() {
        // The selection is restored before the base onResume runs.
        restoreSelection();
        super.onResume();
    }

    private void restoreSelection() {
        // Nothing happens until the recycler view exists. The saved index defaults to 0 and is
        // used only inside the adapter's range: with 10 items, index 5 is selected and the rows
        // rebound, while with 3 items it is ignored.
        if (this.recyclerView != null) {
            int key = this.session.getInt(getSelectionKey(), 0);
            if (key >= 0 && this.recyclerView.getAdapter() != null && this.recyclerView.getAdapter().getItemCount() > key) {
                this.recyclerView.setSelection(key);
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public final String getClassName() {
        return GuideBrowserNearAccomodationListActivity.class.getName();
    }

    static void onActionButtonClick(NearAccomodationListFragment fragment) {
        // Category selection is cleared before leaving.
        fragment.clearCategorySelection();
        fragment.getActivity().setResult(Activity.RESULT_OK);
        ActivityNavigator.openTripOrMap(true, fragment.getActivity());
    }

    static void onMapButtonClick(NearAccomodationListFragment fragment) {
        ActivityNavigator.startActivityClass(GuideBrowserMapNearMyAccomodationActivity.class, true, fragment.getActivity());
    }

    final class AreaHeaderAdapter extends GuideListAdapter {
        public AreaHeaderAdapter() {
            // Fixed at one column.
            super(1);
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup group) {
            // Inflates the area header row without a parent view and wraps it in a
            // HeaderViewHolder.
            return new HeaderViewHolder(NearAccomodationListFragment.this.getInflater().inflate(R.layout.guide_browser_list_activity_row_header, null));
        }

        @Override
        public final void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Sections are grouped by city area only when the list is sorted by it
            int columnIndex;
            // A null sortOrder fails this comparison and falls through to the municipality column.
            if ("cityArea.name".equalsIgnoreCase(NearAccomodationListFragment.this.sortOrder)) {
                columnIndex = cityAreaColumn;
            } else {
                columnIndex = municipalityColumn;
            }
            // When the chosen column index is -1 the header shows Others; a blank cell in a valid
            // column also falls back to Others.
            if (columnIndex != -1) {
                ((HeaderViewHolder) holder).title
                        .setText(TextUtils2.defaultIfBlank(((Cursor) getItem(position)).getString(columnIndex), NearAccomodationListFragment.this.getString(R.string.Others)));
                return;
            }
            ((HeaderViewHolder) holder).title.setText(TextUtils2.emptyIfNull(NearAccomodationListFragment.this.getString(R.string.Others)));
        }
    }

    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * The separator text view is looked up once, when the holder is created.
         */
        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.separatorAreaTextView);
        }
    }
}
