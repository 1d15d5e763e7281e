/*
 * Shows a full-screen dialog that hosts a TourListFragment, handing it the subject id and poiId
 * given to showTripDialog. The child is added once into the inflated trip_dialog layout.
 */
package com.velbevik.view.fragment.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.browse.TourListFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class TripDialog
    extends DialogHelper {

    /**
     * Returns the dialog it shows. Its tag is the class name from getName, while the child
     * fragment's tag uses toString.
     */
    public static TripDialog showTripDialog(final FragmentManager fragmentManager, int subjectId, int poiId) {
        final String dialogTag = TripDialog.class.getName();
        presentFragment(fragmentManager, dialogTag);
        final TripDialog dialog = new TripDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putInt("ID_M_POI_KEY", poiId);
        dialog.setArguments(args);

        dialog.show(fragmentManager, dialogTag);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.trip_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Looking the child up by tag first reuses a child restored after recreation instead of
        // adding a duplicate over it.
        TourListFragment listFragment = (TourListFragment) fm.findFragmentByTag(TourListFragment.class.toString());
        if (listFragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            listFragment = new TourListFragment();
            // The child gets this dialog's arguments as they are, so it reads the same two ids
            // under the same keys.
            listFragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_trip, listFragment,
                TourListFragment.class.toString());
            // The commit runs asynchronously, so the child is attached on a later pass rather than
            // before this method returns.
            transaction.commit();
        }
    }
}
