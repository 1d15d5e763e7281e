/*
 * Full-screen dialog that hosts RateReviewFragment for one poi and relays its save event.
 * showRateReview stores the poi id and a show-list flag in the arguments, and onViewCreated hands
 * those same arguments to the child fragment it adds. When SaveReviewTask finishes, the child's
 * parent is this dialog, so onReviewSaved runs here. It forwards the event to the dialog's own
 * parent fragment or activity and, if the flag is set, opens ReviewListDialog for the same poi.
 */
package com.velbevik.view.fragment.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class RateReviewDialog extends DialogHelper implements RateReviewFragment.ReviewSavedListener {

    public static void showRateReview(final FragmentManager supportFragmentManager, final int poiId, boolean xshowList) {
        presentFragment(supportFragmentManager, RateReviewDialog.class.toString());
        final RateReviewDialog rateReviewDialog = new RateReviewDialog();
        rateReviewDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putInt(RateReviewFragment.ID_POI_KEY, poiId);
        // True makes onReviewSaved open the review list after a save; the list's own edit button
        // passes false so no second list is stacked.
        args.putBoolean(RateReviewFragment.SHOW_LIST_ON_SAVE, xshowList);
        rateReviewDialog.setArguments(args);
        rateReviewDialog.show(supportFragmentManager, RateReviewDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentTransaction ft =
                getChildFragmentManager().beginTransaction();

        RateReviewFragment mainFragment = new RateReviewFragment();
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

    @Override
    public final void onReviewSaved() {

        // The parent fragment takes precedence over the activity, and only one of them is
        // notified.
        final Fragment listener = getParentFragment();
        final FragmentActivity activity = getActivity();
        if (listener instanceof RateReviewFragment.ReviewSavedListener) {
            ((RateReviewFragment.ReviewSavedListener) listener).onReviewSaved();
        } else if (activity instanceof RateReviewFragment.ReviewSavedListener) {
            ((RateReviewFragment.ReviewSavedListener) activity).onReviewSaved();
        }

        Bundle arguments = getArguments();
        // ReviewListFragment.ID_POI_KEY and RateReviewFragment.ID_POI_KEY hold the same string, so
        // this reads the poi id stored by showRateReview. The list opens on the parent fragment's
        // child manager when the dialog has a parent, otherwise on the activity's manager.
        if(arguments != null && arguments.getBoolean(RateReviewFragment.SHOW_LIST_ON_SAVE)){
            if(listener != null && listener.getChildFragmentManager() != null){
                ReviewListDialog.showForPoi(listener.getChildFragmentManager(), arguments.getInt(ReviewListFragment.ID_POI_KEY));
            }else if(activity != null && activity.getSupportFragmentManager() != null){
                ReviewListDialog.showForPoi(activity.getSupportFragmentManager(), arguments.getInt(ReviewListFragment.ID_POI_KEY));
            }
        }
    }
}
