package com.velbevik.view.fragment.trip.userreview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Full-screen dialog that hosts UserReviewListFragment. The fragment's back button dismisses this
 * dialog.
 */
public class UserReviewListDialog extends DialogHelper {

    /**
     * Affiche la fenetre de liste des commentaires à faire
     *
     * @param fragmentManager fragment manager
     */
    public static void showReviewList(FragmentManager fragmentManager) {
        String tag = UserReviewListDialog.class.toString();
        DialogHelper.presentFragment(fragmentManager, tag);
        UserReviewListDialog fragment = new UserReviewListDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // An empty bundle, passed on unchanged to the child list fragment.
        fragment.setArguments(args);
        fragment.show(fragmentManager, tag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_review_activity_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child is restored under its tag. It is added only when missing, so
        // no second list is stacked on top.
        UserReviewListFragment fragment = (UserReviewListFragment) getChildFragmentManager().findFragmentByTag(UserReviewListFragment.class.toString());
        if (fragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            fragment = new UserReviewListFragment();
            fragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_edit, fragment, UserReviewListFragment.class.toString());
            transaction.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("User review list dialog");
        // Notification 146 is cancelled each time the list opens as a dialog. The activity instead
        // cancels the id passed in its intent.
        NotificationHelper.cancelById(getContext(), 146);
    }
}
