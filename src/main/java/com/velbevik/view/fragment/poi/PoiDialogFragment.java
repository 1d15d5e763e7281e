/*
 * Hosts a TripPoiFragment inside the poi_dialog layout and hands it this dialog's arguments
 * unchanged.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class PoiDialogFragment extends DialogHelper {

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When there is a saved state, the child fragment manager restores the TripPoiFragment
        // itself, so adding one here would create a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        final FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        final TripPoiFragment f = new TripPoiFragment();
        f.setArguments(getArguments());
        fm.add(R.id.fragment_container, f);
        fm.commit();
    }

    /**
     * This override and onSaveInstanceState only call the superclass and add no state of their
     * own.
     */
    @Override public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
