/*
 * Main POI browsing map screen. On view creation it warns when a network is expected but absent.
 * It then computes on a background thread whether an accommodation POI with a location exists and
 * whether the guide city is empty, and shows or hides the accommodation, metro and display option
 * buttons from the result. The child map depends on checkConnectivity: a GpsMapFragment when it is
 * true, the balloon MapFragment otherwise. Preference keys are tied to MapViewActivity rather than
 * to this class, and search and POI selection results go to the child map before the panel is
 * closed with handleBackPress.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.map.google.GpsMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

/**
 * Displays the map where POIs can be browsed.
 */
public class MapFragment extends MapBaseFragment<AbstractMapFragment> implements MapLinkView.ResultCallback, MtripBaseFragment.Host, SearchFragment.SearchActionListener {

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Context context = this.getContext();
        // The toast appears only when this screen expects connectivity and no network is
        // connected.
        if (checkConnectivity() && !CommonUtils.isNetworkConnected(context)) {
            TripHelper.showToastFromResId(R.string.No_network_is_detected, "}", 0, (ViewGroup) root, this.getActivity());
        }

        // The database queries run off the main thread; onResult receives three flags in the order
        // metro, accommodation, empty city.
        AsyncRunner.runInBackground(new BackgroundTask<Boolean[]>() {
            @Override
            public Boolean[] compute() throws Exception {

                Context context = MapFragment.this.getContext();

                SuggestionDao suggestionDao = SuggestionDao.getInstance(MapFragment.this.getContext());
                long firstPoiWithLocation = Trip.getCurrentAccommodationPoiIdWithLocation(suggestionDao);

                // Any id greater than 0 counts as an accommodation; 0 or a negative id hides the
                // focus button.
                boolean hasAccommodation = firstPoiWithLocation > 0;

                AppSettings2.getInstance(context);
                boolean isEmpty = GuideQueries.isEmptyOrGhostCity(AppSettings2.appName);

                // The metro flag is always false here, so onResult always hides metroMapBtn.
                return new Boolean[]{false, hasAccommodation, isEmpty};
            }

            @Override
            public void onResult(Boolean[] states) {

                // The result can arrive after the fragment is gone, so a null result, a gone
                // activity or a missing view is dropped before any view is touched.
                if (states == null || isActivityGone() || getView() == null) return;

                View view = getView().findViewById(R.id.focusOnAccommodationBtn);
                if (view != null) {
                    // When shown, the button is wired to MapFragmentHostClickListener; GONE also
                    // removes it from the layout.
                    if (states[1]) {
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new MapFragmentHostClickListener(MapFragment.this));
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }

                view = getView().findViewById(R.id.metroMapBtn);
                if (view != null) {
                    if (states[0]) {
                        view.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new MapFragmentSettingsClickListener(MapFragment.this));
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }

                view = getView().findViewById(R.id.displayOptionMapBtn);
                if (view != null) {
                    // An empty or ghost city hides the display option button; otherwise its
                    // visibility is left as the layout sets it.
                    if (states[2]) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });

        getView().findViewById(R.id.subjectBtn);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.map_explorator_fragment;
    }

    @Override
    protected final void initViews() {
        setupDisplayOptionButton();
        AppSettings2.getInstance(this.getContext());
        // Same empty-city check as the background task, but run synchronously here so the search
        // button is configured during view setup.
        boolean isEmpty = GuideQueries.isEmptyOrGhostCity(AppSettings2.appName);
        if (isEmpty) {
            getView().findViewById(R.id.searchBtn).setVisibility(View.GONE);
        } else {
            View view = getView().findViewById(R.id.searchBtn);
            // open the panel view
            view.setOnClickListener(v -> ActivityNavigator.showSearchFragment(getChildFragmentManager()));
        }
    }

    @Override
    protected final AbstractMapFragment createMapFragment() {
        // Reusing the tagged child keeps the existing map after recreation instead of adding a
        // second one to the container.
        Fragment fragment = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            getContext();
            MapManager.isDebug();
            if (this.checkConnectivity()) {
                getActivity();
                // When handleMissingGoogleApi returns true, no map is created and mapFragment
                // stays null, so the later forwarding calls are skipped.
                if (ActivityNavigator.handleMissingGoogleApi(getActivity())) {
                    return null;
                }
                fragment = new GpsMapFragment();
            } else {
                fragment = new com.velbevik.view.fragment.map.balloon.MapFragment();
            }
        }

        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        // A new child is added under the tag so findFragmentByTag finds it later; a child that is
        // already added is only shown.
        if (!fragment.isAdded()) {
            ft.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // Executing the pending transactions synchronously attaches the child before it is
        // returned and used.
        this.getChildFragmentManager().executePendingTransactions();
        return (AbstractMapFragment) fragment;
    }

    @Override
    public final String getCurrentSubjectKey() {
        Context context = this.getContext();
        // Keys use MapViewActivity's name rather than this class, for example
        // "mess_com.velbevik.view.map.MapViewActivity_" followed by appName. This makes them match
        // the keys of the routing screens.
        String name = MapViewActivity.class.getName();
        AppSettings2.getInstance(context);
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getMessageKey() {
        Context context = this.getContext();
        String name = MapViewActivity.class.getName();
        AppSettings2.getInstance(context);
        return "mess_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public final String getPositionKey() {
        Context context = this.getContext();
        String name = MapViewActivity.class.getName();
        AppSettings2.getInstance(context);
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
    }


    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void onPoiSelected(int poiId, int vectorId, int subVectorId, String poiName) {
        // With no map child the selection is ignored entirely, and the panel is not closed either.
        if (this.mapFragment == null) return;
        /**
         * pass on events to map children fragments
         */
        boolean touchInterceptedByPoi = this.mapFragment.shouldInterceptTouch(poiId);
        // A POI that the child map does not take is reported as outside the map boundaries, yet
        // the panel is still closed below.
        if (!touchInterceptedByPoi) {
            ViewGroup vg = (ViewGroup) this.getView();
            TripHelper.showToastFromResId(R.string.This_location_is_outside_the_map_boundaries, "}", 0, vg, this.getContext());
        }

        ActivityNavigator.handleBackPress(this.getChildFragmentManager(), this.getActivity());
    }

    @Override
    public final boolean isSearchVisible() {
        return false;
    }

    @Override
    public final boolean handleBackPressed() {
        // close the panel view
        return !ActivityNavigator.handleBackPress(this.getChildFragmentManager(), this.getActivity());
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
    public final String getSearchRegion() {
        return "";
    }

    @Override
    public final void onConfirmed() {

        // Confirmation is delegated to the tagged child only if it implements ResultCallback;
        // otherwise nothing happens.
        Fragment map = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (!(map instanceof MapLinkView.ResultCallback)) return;
        MapLinkView.ResultCallback callable = (MapLinkView.ResultCallback)map;
        callable.onConfirmed();
    }

    @Override
    public final boolean isConfirmed() {
        Fragment map = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // Without a child that implements the callback, the map counts as not confirmed.
        if (!(map instanceof MapLinkView.ResultCallback)) return false;
        MapLinkView.ResultCallback callable = (MapLinkView.ResultCallback)map;
        return callable.isConfirmed();
    }

    @Override
    public final String getCategoryKey() {
        return null;
    }

    @Override
    public final String getMunicipalityKey() {
        return null;
    }

    @Override
    public final void onResultSelected(SKSearchResult searchResult, String s1) {
        // The result reaches the map only if one exists; the panel is closed either way.
        if (this.mapFragment != null) this.mapFragment.onSearchResult(searchResult);

        ActivityNavigator.handleBackPress(this.getChildFragmentManager(), this.getActivity());
    }

    @Override
    public final String getSearchTerm() {
        // Reads the stored term from session under the MapViewActivity message key, or an empty
        // string when none was saved.
        String key = this.getMessageKey();
        return session.getString(key, "");
    }
}
