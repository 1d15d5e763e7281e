/*
 * Full-screen dialog that locates a POI or picture on a map: showPictureMap packs POI id, picture
 * id, section id, picture flag and mode into arguments, and onViewCreated places a
 * WaitingGPSFragment and a PoiLocateFragment child, the latter receiving those same arguments. The
 * back button uses PictureBackListener, and state changes go to the map child when it is an
 * AbstractMapFragment.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.model.AppSection;
import com.velbevik.tools.MapManager;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.map.balloon.PoiLocateFragment;
import com.tahiti.R;

public class LocatePictureDialog extends MapLocationFragment {

    public static LocatePictureDialog showPictureMap(final int id, final int pictureId, final boolean isPicture, int mode, AppSection section, FragmentManager fm) {
        // DialogHelper is given the same tag that show uses below.
        DialogHelper.presentFragment(fm, LocatePictureDialog.class.toString());
        final LocatePictureDialog mapScreen = new LocatePictureDialog();
        mapScreen.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle arguments = new Bundle();
        arguments.putInt("ID_POI_KEY", id);
        arguments.putInt("ID_PICTURE", pictureId);
        // Only section.id is stored, so section must not be null.
        arguments.putInt("com.velbevik.map.mode", section.id);
        arguments.putBoolean("is_picture", isPicture);
        arguments.putInt("c_s_picture", mode);

        mapScreen.setArguments(arguments);
        mapScreen.show(fm, LocatePictureDialog.class.toString());
        // The dialog is returned so callers can keep a reference after showing it.
        return mapScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locate_position_on_map_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new PictureBackListener(this));
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction tx = cfm.beginTransaction();

        // Both children are found by tag first, so fragments restored after recreation are reused;
        // an attached one is shown instead of added again.
        Fragment waitingGpsFragment = cfm.findFragmentByTag(WaitingGPSFragment.class.toString());
        if (waitingGpsFragment == null) {
            waitingGpsFragment = new WaitingGPSFragment();
        }
        if (!waitingGpsFragment.isAdded()) {
            // Added in the same transaction as the map child, so both appear together on commit.
            tx.add(R.id.gps_fragment_container, waitingGpsFragment, WaitingGPSFragment.class.toString());
        } else {
            tx.show(waitingGpsFragment);
        }

        Fragment fragment = cfm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            getContext();
            MapManager.isDebug();
            fragment = new PoiLocateFragment();
            // The new map child receives this dialog's arguments.
            fragment.setArguments(getArguments());
        }
        if (!fragment.isAdded()) {
            tx.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            tx.show(fragment);
        }
        tx.commit();
        // Forces the commit now, so both children exist before the method returns.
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
