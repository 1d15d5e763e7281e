/*
 * Dialog whose layout hosts a TripFragment in its fragment_container_trip container. The child is
 * added through the child fragment manager on first creation only.
 */
package com.velbevik.view.fragment.trip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class TripDialogFragment extends DialogHelper {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child fragment manager restores the existing TripFragment, so
        // adding another here would stack a duplicate in the container.
        if (savedInstanceState == null) {
            FragmentTransaction childTransaction = this.getChildFragmentManager().beginTransaction();
            childTransaction.add(R.id.fragment_container_trip, new TripFragment());

            childTransaction.commit();
        }


    }
}
