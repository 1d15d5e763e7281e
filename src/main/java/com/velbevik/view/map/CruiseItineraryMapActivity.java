/*
 * Opens a cruise map screen whose kind comes from intent extras. IS_ITINERARY_MAP selects the
 * itinerary loader, otherwise IS_SAFETY_MAP selects the safety map, otherwise the cruise itinerary
 * map is used. The layout also depends on IS_SAFETY_MAP. The chosen fragment gets the cruise id as
 * an argument, is shown under the "TC_MAP" tag, and the transaction runs at once. Leaving the flow
 * returns to the guide when IS_RETURN_TO_GUIDE is set, otherwise to the voyage screen.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.map.advice.CruiseItineraryMapFragment;
import com.velbevik.view.fragment.map.advice.ItineraryMapLoader;
import com.velbevik.view.fragment.map.advice.SafetyMapFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

public class CruiseItineraryMapActivity extends BaseMtripActivity {
    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        Intent _intent = getIntent();
        // A missing intent counts as "not a safety map", so it gets the itinerary layout and back
        // button.
        if (_intent == null || !_intent.getBooleanExtra("IS_SAFETY_MAP", false)) {
            setContentView(R.layout.cruise_itinerary_map_activity);
            CircleIconTextView _backBtn = (CircleIconTextView) findViewById(R.id.backBtn);
            // The back button is styled and wired only when the layout actually contains it.
            if (_backBtn != null) {
                _backBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_light_light3));
                _backBtn.setOnClickListener(new CruiseItineraryClickListener(this));
            }
        } else {
            setContentView(R.layout.safety_map_activity);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mapFragment = fragmentManager.findFragmentByTag("TC_MAP");
        // A fragment found under "TC_MAP" (for example after recreation) is reused, and the extras
        // are then not consulted for its type.
        if (mapFragment == null) {
            MapManager.isDebug();
            // IS_ITINERARY_MAP wins over IS_SAFETY_MAP: with both true the ItineraryMapLoader is
            // chosen, though the layout is still the safety one.
            if (_intent == null || !_intent.getBooleanExtra("IS_ITINERARY_MAP", false)) {
                if (_intent == null || !_intent.getBooleanExtra("IS_SAFETY_MAP", false))
                    mapFragment = new CruiseItineraryMapFragment();
                else
                    mapFragment = new SafetyMapFragment();
            } else
                mapFragment = new ItineraryMapLoader();
        }
        if (_intent != null) {
            final Bundle arguments = new Bundle();
            // A missing cruise id extra is passed on as -1.
            arguments.putInt("ZDS_CRUISEID", _intent.getIntExtra("ZDS_CRUISEID", -1));
            mapFragment.setArguments(arguments);
        }
        FragmentTransaction tr = fragmentManager.beginTransaction();
        // A new fragment is added under the tag; a reused one that is already attached is only
        // shown.
        if (!mapFragment.isAdded()) {
            tr.add(R.id.map_fragment_container, mapFragment, "TC_MAP");
        } else {
            tr.show(mapFragment);
        }
        tr.commit();
        // Runs the commit immediately, so the map fragment is attached by the time this setup
        // method returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public final void exitFlow() {
        final Intent _data = getIntent();
        if (_data != null && _data.getBooleanExtra("IS_RETURN_TO_GUIDE", false)) {
            ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
        } else {
            ActivityNavigator.openVoyage(true, false, this);
        }
    }
}
