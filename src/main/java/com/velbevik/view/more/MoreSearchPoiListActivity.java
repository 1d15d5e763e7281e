/*
 * Runs a POI search screen that keeps its state in app settings. storeSearchState either writes
 * the search flag, chosen street entry and term, or resets street entry and map mode to -1 and
 * removes the flag and term. Setup and exitFlow clear that state; choosing a search result opens
 * the streets map and then writes it. Dialog and fragment callbacks pass POI, category and subject
 * choices on to fragments or further dialogs.
 */
package com.velbevik.view.more;

import android.content.Context;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.model.AppSection;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.guide.GuideActivity;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

public class MoreSearchPoiListActivity extends BaseMtripActivity implements SubjectCategoryDialog.CategorySelectListener, AddPlaceDialogFragment.AddPlaceCallback, SubjectPickerDialog.SubjectSelectionListener, SearchFragment.SearchActionListener, TitledItem {
    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        setContentView(R.layout.more_search_poi_list_activity);
        // With restoreState false the other arguments are ignored, so this clears any search state
        // left from an earlier visit.
        storeSearchState(false, -1, true, "");
    }

    @Override
    public final void exitFlow() {
        storeSearchState(false, -1, false, "");
        ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
    }

    // Keeps the POI search state in the settings, or clears it.
    private void storeSearchState(boolean restoreState, int activeStreetUserEntry, boolean searchPoiPages, String searchTerm) {
        Context appContext = getApplicationContext();
        AppSettings settings = AppSettings.getInstance(appContext);
        // Example: onResultSelected with term "cafe" stores false under KY_IS_POI_SEARCH, the
        // result id as the street user entry, and "cafe" under the message key.
        if (restoreState) {
            settings.putBoolean("KY_IS_POI_SEARCH", searchPoiPages);
            AppSettings.setStreetUserEntry(activeStreetUserEntry, appContext);
            settings.putString(getMessageKey(), searchTerm);
            return;
        }
        AppSettings.setStreetUserEntry(-1, appContext);
        AppSettings.setMapMode2(-1, appContext);
        settings.removeKeysLocal(new String[]{"KY_IS_POI_SEARCH", getMessageKey()});
    }

    /**
     * After a save, the fragment at R.id.searchPoiFragment reloads its pages; it is cast to
     * SearchFragment, so that id must hold one.
     */
    @Override
    public final void onPlaceSaved(int placeId, boolean update) {
        ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchPoiFragment)).refreshPages();
    }

    @Override
    public final void onPlaceDeleted() {
    }

    @Override
    public final void onPoiSelected(int displayMode, int poiId, int subjectId, String poiName) {
        CameraFragment.showSearchPoi(displayMode, subjectId, poiId, poiName, getSupportFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult searchResult, String searchTerm) {
        // The result id is narrowed to int before being stored as the street user entry.
        ActivityNavigator.openMapView(AppSection.STREETS, true, true, this);
        storeSearchState(true, (int) searchResult.getId(), false, searchTerm);
    }

    @Override
    public final String getSearchTerm() {
        String term = "";
        // Reads the term stored under the message key, defaulting to empty when none has been
        // saved.
        return AppSettings.getInstance(getApplicationContext()).getString(getMessageKey(), term);
    }

    @Override
    public final String getSearchRegion() {
        return "";
    }

    @Override
    public final String getPoiCategory() {
        return "";
    }

    @Override
    public final String getPoiSubcategory() {
        return "";
    }

    @Override
    public final String getCurrentSubjectKey() {
        // Keys join a fixed prefix, this class name and AppSettings2.appName; getMessageKey and
        // getPositionKey follow the same pattern.
        String name = getClass().getName();
        AppSettings2.getInstance(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
    }

    private String getMessageKey() {
        String name = getClass().getName();
        AppSettings2.getInstance(getApplicationContext());
        return "mess_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getPositionKey() {
        String name = getClass().getName();
        AppSettings2.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
    }

    /**
     * This screen supplies no category or municipality key; callers receive null.
     */
    @Override
    public final String getCategoryKey() {
        return null;
    }

    @Override
    public final String getMunicipalityKey() {
        return null;
    }

    @Override
    public final void onCategorySelected(int groupId, int categoryId, boolean local) {
        ActivityNavigator.showNearbyPoiFragment(-1, groupId, categoryId, -1, false, getSupportFragmentManager());
    }

    @Override
    public final void onSubjectPicked(int selectedSubjectId) {
        // The chosen subject opens SubjectCategoryDialog; this activity implements its
        // CategorySelectListener, whose onCategorySelected opens the nearby-POI fragment for the
        // picked group and category.
        SubjectCategoryDialog.showDialog(selectedSubjectId, getSupportFragmentManager());
    }
}
