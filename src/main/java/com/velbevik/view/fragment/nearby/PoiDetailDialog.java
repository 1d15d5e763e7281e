/*
 * Full-screen dialog that hosts a NearbyPoiFragment for a given POI and subject. show36 first
 * calls presentFragment with the class name as its tag. It then shows a new dialog whose arguments
 * carry both ids, set the pager flag and start on page 0. The child fragment is added in
 * onViewCreated only when there is no saved state, so a restored dialog keeps the child its
 * fragment manager brought back instead of stacking a second one.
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

public class PoiDetailDialog extends DialogHelper {

    public static void show36(int poiId, int subjectId, FragmentManager fm) {
        presentFragment(fm, PoiDetailDialog.class.getName());
        PoiDetailDialog npd = new PoiDetailDialog();
        npd.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("ID_POI_KEY", poiId);
        bundle.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        bundle.putBoolean("KY_HAS_VIEW_PAGER", true);
        bundle.putInt("CURRENT_POSITION_POI", 0);
        npd.setArguments(bundle);
        npd.show(fm, PoiDetailDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) return;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        NearbyPoiFragment pf = new NearbyPoiFragment();
        pf.setArguments(getArguments());
        ft.add(R.id.fragment_container, pf);
        ft.commit();
    }
}
