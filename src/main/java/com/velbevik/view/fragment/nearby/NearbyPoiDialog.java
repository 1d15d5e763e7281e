/*
 * Full-screen dialog that hosts the around-me nearby list. show35 first calls presentFragment with
 * the class name as its tag. It then shows a new dialog whose arguments hold -1 for both the POI
 * and subject ids, set the pager flag and start on page 0. On first creation the dialog adds a
 * NearbyAroundMeFragment with the same arguments to its container; when restored from saved state
 * it adds nothing, leaving the child that its fragment manager restores.
 */
package com.velbevik.view.fragment.nearby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class NearbyPoiDialog extends DialogHelper {

    public static void show35(FragmentManager fm) {
        presentFragment(fm, NearbyPoiDialog.class.getName());
        NearbyPoiDialog npd = new NearbyPoiDialog();
        npd.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("ID_POI_KEY", -1);
        bundle.putInt("SUBJECT_ID_MTRIP_1", -1);
        bundle.putBoolean("KY_HAS_VIEW_PAGER", true);
        bundle.putInt("CURRENT_POSITION_POI", 0);
        npd.setArguments(bundle);
        npd.show(fm, NearbyPoiDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        NearbyAroundMeFragment pf = new NearbyAroundMeFragment();
        pf.setArguments(getArguments());
        ft.add(R.id.fragment_container, pf);
        ft.commit();
    }

}
