/*
 * Lists places along the user's way with multi-select categories, search and favourites by
 * default, queried through a LocationDistanceSource built from userLocation. Back either closes
 * the search or clears state and opens the trip or map, and the button listeners call the static
 * onActionButtonClick and onMapButtonClick. Search state is stored or cleared through its own
 * saveSearchState.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.LocationDistanceSource;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.map.GuideBrowserMapOnMyWayActivity;
import com.tahiti.R;

public class OnMyWayListFragment extends GuideBrowserFragment {
    @Override
    protected final boolean isGuideMode() {
        return false;
    }

    @Override
    public final boolean handleBackPressed() {
        clearCategorySelection();
        // The selection key is dropped on every back press, even one that only closes the search,
        // and the press is always consumed.
        this.session.removeKey(getSelectionKey());
        this.keepScrollPosition = true;
        if (this.searchOpen) {
            closeSearch(true);
        } else {
            // The category and municipality keys are cleared only when the screen is actually
            // left.
            this.session.removeKeys(getCategoryKey(), getMunicipalityKey());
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
        return !CategoryQueries.shouldAllSubjectsBeSelected(databaseAccess);
    }

    @Override
    protected final boolean isFavoriteDefault() {
        return true;
    }

    @Override
    public final void toggleCategorySelected(int variant) {
        // The variant is ignored; the all-subjects selection is recomputed through SuggestionDao.
        CategoryQueries.updateAllSubjectsSelection(SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final void refreshItems(int titleResId, int defaultCategoryId, String query) {
        // The 71000 value and a true flag go to CameraFragment; hiding the keyboard below needs
        // getView() to be non-null.
        CameraFragment.showPoiInMapMode(71000, titleResId, this.subjectId, defaultCategoryId, true, query, getChildFragmentManager());
        if (this.searchOpen) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().findViewById(R.id.searchEditText).getWindowToken(), 0);
        }
    }

    @Override
    final SectionedCursorAdapter createAdapter() {
        // Uses one column without the area headers of the near-accommodation list.
        return new GuideListAdapter(1);
    }

    @Override
    final void setupAddButton(View item) {
        item.setOnClickListener(new OnMyWayActionListener(this));
    }

    @Override
    public final void onAddPlaceClick() {
        // Opens the provider owner dialog whatever the value of subjectId, with no check for a
        // positive id.
        ActivityNavigator.showProviderOwnerDialog(this.subjectId, true, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    @Override
    final void setupMapButton(View item) {
        item.setVisibility(View.VISIBLE);
        item.setOnClickListener(new OnMyWayMapListener(this));
    }

    @Override
    public final CursorSource getQueryHelper() {
        return new LocationDistanceSource(this.userLocation);
    }

    @Override
    protected final void saveSearchState(boolean isSearch) {
        // True stores whether search is open and the query under mode-based keys; false removes
        // those two keys along with the category and municipality keys.
        if (isSearch) {
            this.session.putBoolean(getSearchOpenKey(), this.searchOpen);
            this.session.putString(getMessageKey(), this.searchQuery);
            return;
        }
        this.session.removeKeys(getSearchOpenKey(), getMessageKey(), getCategoryKey(), getMunicipalityKey());
    }

    @Override
    public final String getClassName() {
        return GuideBrowserOnMyWayListActivity.class.getName();
    }

    static void onActionButtonClick(OnMyWayListFragment fragment) {
        // Clears category selection before returning RESULT_OK and opening the trip or map.
        fragment.clearCategorySelection();
        fragment.getActivity().setResult(Activity.RESULT_OK);
        ActivityNavigator.openTripOrMap(true, fragment.getActivity());
    }

    static void onMapButtonClick(OnMyWayListFragment fragment) {
        ActivityNavigator.startActivityClass(GuideBrowserMapOnMyWayActivity.class, true, fragment.getActivity());
    }
}
