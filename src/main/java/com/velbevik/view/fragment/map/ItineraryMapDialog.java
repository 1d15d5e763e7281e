/*
 * Full-screen dialog showing a SafetyPoiMapFragment child map for one POI, with the POI id and
 * safety score packed into arguments that the child receives unchanged. onStateChanged forwards
 * state changes to that child when it is an AbstractMapFragment.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.MapManager;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.map.advice.SafetyPoiMapFragment;
import com.tahiti.R;

public class ItineraryMapDialog extends MapLocationFragment {

    public static void showItineraryMap(int id, int securityScore, FragmentManager fm) {
        // DialogHelper is given the same tag that show uses below.
        DialogHelper.presentFragment(fm, ItineraryMapDialog.class.toString());
        final ItineraryMapDialog commentsScreen = new ItineraryMapDialog();
        commentsScreen.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        arguments.putInt("ID_POI_KEY", id);
        arguments.putInt("ID_SAFETY_SCORE", securityScore);
        commentsScreen.setArguments(arguments);
        commentsScreen.show(fm, ItineraryMapDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout to container whenever container is not
        // null.
        return inflater.inflate(R.layout.cruise_itinerary_map_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction tx = cfm.beginTransaction();
        // Looked up by tag first so a child restored after recreation is reused instead of
        // duplicated.
        Fragment fragment = cfm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            getContext();
            MapManager.isDebug();
            fragment = new SafetyPoiMapFragment();
            // The child gets this dialog's own arguments, so it sees ID_POI_KEY and
            // ID_SAFETY_SCORE.
            fragment.setArguments(getArguments());
        }
        if (!fragment.isAdded()) {
            tx.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            tx.show(fragment);
        }
        tx.commit();
        // Runs the commit at once, so the child is attached and findable by tag before this method
        // returns.
        cfm.executePendingTransactions();
    }

    /**
     * Forwards state changes only to a map child that is an AbstractMapFragment.
     */
    @Override
    public final void onStateChanged(int newState) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment != null && fragment instanceof AbstractMapFragment) {
            ((AbstractMapFragment) fragment).onStateChanged(newState);
        }
    }
}
