/*
 * Full-screen dialog that shows the review list for one poi. showForPoi stores the poi id under
 * ID_POI_KEY in the arguments and shows the dialog with its class name as tag. Once the view is
 * inflated, the dialog adds a ReviewListFragment with those same arguments into its
 * fragment_container, so the inner fragment reads the poi id straight from the dialog's arguments.
 */
package com.velbevik.view.fragment.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ReviewListDialog extends DialogHelper {

    public static void showForPoi(final FragmentManager supportFragmentManager, final int poiId) {
        presentFragment(supportFragmentManager, ReviewListDialog.class.toString());
        final ReviewListDialog reviewListDialog = new ReviewListDialog();
        reviewListDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putInt(ReviewListFragment.ID_POI_KEY, poiId);
        reviewListDialog.setArguments(args);
        reviewListDialog.show(supportFragmentManager, ReviewListDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the existing ReviewListFragment, so
        // adding another would stack a second list in the container.
        if (savedInstanceState != null) {
            return;
        }

        final FragmentTransaction ft =
                getChildFragmentManager().beginTransaction();

        ReviewListFragment mainFragment = new ReviewListFragment();
        mainFragment.setArguments(getArguments());

        ft.add(R.id.fragment_container, mainFragment);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Poi-Review");
    }
}
