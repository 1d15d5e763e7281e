/*
 * Full-screen dialog that shows one coordinate on a map with a waiting-for-GPS child beside it.
 * The two static factories build the argument bundle, and onViewCreated reads it back, choosing
 * the map child from the KY_IS_O_M flag and handing the whole bundle to that child. The back
 * button dismisses through DismissClickListener, and state changes go to the map child when it is
 * an AbstractMapFragment.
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
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.map.balloon.PoiBalloonFragment;
import com.velbevik.view.fragment.map.google.IndicationMarkerFragment;
import com.tahiti.R;

public class LocatePositionDialog extends MapLocationFragment {

    public static LocatePositionDialog showLocateMap(final double latitude, final double longitude, final String name, FragmentManager fm) {
        // Plain variant: no indication marker, no ping and a null ping string.
        return showLocateMapWithOptions(latitude, longitude, name, false, false, null, fm);
    }

    public static LocatePositionDialog showLocateMapWithOptions(final double latitude, final double longitude, final String name, boolean showIndicationMarker, boolean showPing, String ping, FragmentManager fm) {
        DialogHelper.presentFragment(fm, LocatePositionDialog.class.toString());
        final LocatePositionDialog mapScreen = new LocatePositionDialog();
        mapScreen.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        arguments.putDouble("center_latitude_key", latitude);
        arguments.putDouble("center_longitude_key", longitude);
        // Always true here, so dialogs opened through these factories use IndicationMarkerFragment
        // as the map child.
        arguments.putBoolean("KY_IS_O_M", true);
        arguments.putBoolean("KY_IS_O_M_MM", true);
        arguments.putBoolean("KY_IS_O_M_MM_J", true);

        arguments.putString("title_key", name);
        // showPing and ping are stored under separate keys; ping may be null.
        arguments.putBoolean("NETWORK_3G_PING_SPEED_ID2", showPing);
        arguments.putString("NETWORK_3G_PING_SPEED_ID", ping);

        arguments.putBoolean("show_indication_marker", showIndicationMarker);
        mapScreen.setArguments(arguments);
        mapScreen.show(fm, LocatePositionDialog.class.toString());
        return mapScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout to container whenever container is not
        // null.
        return inflater.inflate(R.layout.locate_position_on_map_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new DismissClickListener(this));
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction tx = cfm.beginTransaction();

        // Reused by tag after recreation; shown rather than added again when already attached.
        Fragment waitingGpsFragment = cfm.findFragmentByTag(WaitingGPSFragment.class.toString());
        if (waitingGpsFragment == null) {
            waitingGpsFragment = new WaitingGPSFragment();
        }
        if (!waitingGpsFragment.isAdded()) {
            tx.add(R.id.gps_fragment_container, waitingGpsFragment, WaitingGPSFragment.class.toString());
        } else {
            tx.show(waitingGpsFragment);
        }

        Fragment fragment = cfm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            // getBoolean defaults to false, so PoiBalloonFragment is used only when the flag is
            // missing or false in the arguments.
            if (!getArguments().getBoolean("KY_IS_O_M")) {
                getContext();
                MapManager.isDebug();
                fragment = new PoiBalloonFragment();
            } else {
                fragment = new IndicationMarkerFragment();
            }
            // Whichever child is chosen receives this dialog's full argument bundle, coordinates
            // and title included.
            fragment.setArguments(getArguments());
        }
        if (!fragment.isAdded()) {
            tx.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            tx.show(fragment);
        }
        tx.commit();
        // Executes the commit immediately so both children are attached on return.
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
