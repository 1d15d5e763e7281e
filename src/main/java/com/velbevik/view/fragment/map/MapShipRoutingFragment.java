/*
 * Ship routing map screen, structured like the routing screen but always supplying a
 * RoutingMapFragment child. Before the child is added or shown under the CURRENT_FRAGMENT_MAP tag,
 * it receives the KGE, KGS and KRC values copied from the activity's intent as its arguments. The
 * search and cancel buttons use the ship routing listeners, and code 645 from progress or error
 * reports is forwarded to the child as map loaded. onResultSelected calls the child directly, so
 * it expects mapFragment to be set.
 */
package com.velbevik.view.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.MapSubjectFilterDialog;
import com.velbevik.view.fragment.map.advice.RoutingMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

public class MapShipRoutingFragment extends MapBaseFragment<AbstractMapFragment>
        implements MtripBaseFragment.Host, MapSubjectFilterDialog.MapSubjectFilterListener, SearchFragment.SearchActionListener {

    @Override
    public final void logError(int serviceResultType, String serverCommandOrNull, Object objectToStringOrNull) {
        // Code 645 is handled as map loaded rather than logged; other codes go to the superclass.
        switch (serviceResultType) {
            case 645:
                this.mapFragment.onMapLoaded();
                break;
            default:
                super.logError(serviceResultType, serverCommandOrNull, objectToStringOrNull);
        }
    }

    @Override
    public final void onProgress(int resultType) {
        // Only code 645 is intercepted; other progress codes keep the inherited handling.
        switch (resultType) {
            case 645:
                this.mapFragment.onMapLoaded();
                break;
            default:
                super.onProgress(resultType);
                break;
        }
    }

    @Override
    public final void onPoiSelected(int poiId, int vectorId, int subVectorId, String poiName) {
        // With no map child the selection is ignored, and the panel is not closed.
        if (this.mapFragment == null) return;

        /**
         * pass on events to map children fragments
         */
        boolean touchInterceptedByPoi = this.mapFragment.shouldInterceptTouch(poiId);
        if (!touchInterceptedByPoi) {
            ViewGroup vg = (ViewGroup) this.getView();
            TripHelper.showToastFromResId(R.string.This_location_is_outside_the_map_boundaries, "}", 0, vg, this.getActivity());
        }

        ActivityNavigator.handleBackPress(this.getChildFragmentManager(), this.getActivity());
    }

    @Override
    public final void onFilterCleared() {
        // Only a missing map child is checked here, not whether the activity is gone.
        if (this.mapFragment == null) return;
        this.mapFragment.onMapStateChanged(false, true, false, false);
    }

    @Override
    public final void onFilterToggled(boolean isFilterApplied) {
        if (this.mapFragment == null) return;
        this.mapFragment.onMapStateChanged(false, true, false, isFilterApplied);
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
    protected final int getLayoutResId() {
        return R.layout.map_ship_routing_fragment;
    }

    @Override
    protected final void initViews() {
        setupDisplayOptionButton();
        View v = this.getView().findViewById(R.id.searchBtn);
        // Search opens the search panel in this fragment's child manager.
        v.setOnClickListener(new ShipRoutingSearchClickListener(this));

        View cancelIV = this.getView().findViewById(R.id.cancelIV);
        // The cancel icon starts visible and ShipRoutingCancelClickListener hides it after a tap.
        cancelIV.setVisibility(View.VISIBLE);
        cancelIV.setOnClickListener(new ShipRoutingCancelClickListener(this, cancelIV));
    }

    @Override
    protected final AbstractMapFragment createMapFragment() {
        // A child already tagged CURRENT_FRAGMENT_MAP is reused; otherwise the route map is built.
        Fragment fragment = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            fragment = new RoutingMapFragment();
        }
        // Arguments are rebuilt from the activity's intent on every call, for a new child and a
        // reused one alike.
        Intent intent = getActivity().getIntent();

        // routing parameters are handed over from the activity's intent
        Bundle bundle = new Bundle();
        bundle.putString("KGE", intent.getStringExtra("KGE"));
        bundle.putString("KGS", intent.getStringExtra("KGS"));
        // A missing KRC extra becomes -1, and missing string extras are stored as null.
        bundle.putInt("KRC", intent.getIntExtra("KRC", -1));
        fragment.setArguments(bundle);

        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        // A new child is added under the tag; a child that is already added is only shown.
        if (!fragment.isAdded()) {
            ft.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // Executing now attaches the child before it is returned.
        this.getChildFragmentManager().executePendingTransactions();
        return (AbstractMapFragment) fragment;
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void onResultSelected(SKSearchResult searchResult, String s1) {
        // Needs mapFragment to be non-null; the panel is closed after the result is passed on.
        this.mapFragment.onSearchResult(searchResult);

        ActivityNavigator.handleBackPress(this.getChildFragmentManager(), this.getActivity());
    }

    @Override
    public final String getSearchTerm() {
        // Reads the term under the MapViewActivity message key, or an empty string when none is
        // stored.
        String key = this.getMessageKey();
        return session.getString(key, "");
    }
}
