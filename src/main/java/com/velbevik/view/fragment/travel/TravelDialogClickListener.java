/*
 * Click handler that passes its JSON array (held in the field named fragment) and a fragment
 * manager to TransportInfoFragment.openCovidAmenities.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

final class TravelDialogClickListener implements View.OnClickListener {
    private final org.json.JSONArray fragment;
    private final FragmentManager fragmentManager;

    public TravelDialogClickListener(org.json.JSONArray fragment, FragmentManager fragmentManager) {
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onClick(View view) {
        TransportInfoFragment.openCovidAmenities(fragment, fragmentManager);
    }
}
