/*
 * Full-screen dialog for picking a position by panning a map: a LocateMapFragment child shows the
 * map beside a waiting-for-GPS child, and the set button hands the map centre to a
 * LocationPickerListener through SetButtonListener. The map child is found by the
 * CURRENT_FRAGMENT_MAP tag both here and in that listener, and state changes are forwarded to it
 * when it is an AbstractMapFragment.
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
import com.velbevik.view.fragment.map.balloon.LocateMapFragment;
import com.tahiti.R;

public class PositionFromMapDialog extends MapLocationFragment {

    public static void showPositionDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, PositionFromMapDialog.class.toString());
        final PositionFromMapDialog mapScreen = new PositionFromMapDialog();
        mapScreen.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        // An empty bundle is set so getArguments() is not null when handed to the map child.
        mapScreen.setArguments(arguments);
        mapScreen.show(fm, PositionFromMapDialog.class.toString());
    }

    /**
     * Implemented by the parent fragment or the host activity to receive the picked coordinates;
     * the parent fragment is checked first.
     */
    public interface LocationPickerListener {
        public void onPositionPicked(double latitude, double longitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, unlike the other map dialogs in this package.
        return inflater.inflate(R.layout.get_position_from_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new PositionBackListener(this));
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction tx = cfm.beginTransaction();

        Fragment waitingGpsFragment = cfm.findFragmentByTag(WaitingGPSFragment.class.toString());
        if (waitingGpsFragment == null) {
            waitingGpsFragment = new WaitingGPSFragment();
        }
        // An existing GPS child is shown rather than added twice.
        if (!waitingGpsFragment.isAdded()) {
            tx.add(R.id.gps_fragment_container, waitingGpsFragment, WaitingGPSFragment.class.toString());
        } else {
            tx.show(waitingGpsFragment);
        }

        // Reused by the "CURRENT_FRAGMENT_MAP" tag, which SetButtonListener and onStateChanged
        // also use. The cast requires that child to be an AbstractMapFragment.
        AbstractMapFragment fragment = (AbstractMapFragment) cfm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            getContext();
            MapManager.isDebug();
            fragment = new LocateMapFragment();
            // The new child receives this dialog's arguments.
            fragment.setArguments(getArguments());
        }
        if (!fragment.isAdded()) {
            tx.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            tx.show(fragment);
        }
        // The listener looks the child up again at click time rather than holding this reference.
        view.findViewById(R.id.setBtn).setOnClickListener(new SetButtonListener(this));
        // The commit is asynchronous here, so the children attach only after this method returns.
        tx.commit();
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
