/*
 * Share screen for the itinerary with two actions: email it through a SendItineraryTask, or open
 * the itinerary web page in a custom tab. The web button is hidden when TripHelper gives no URL.
 * close() dismisses the parent when it is a DialogFragment, as in ShareTripLinkDialog, and
 * otherwise calls exitFlow on the activity. That lets the same fragment work inside a dialog or
 * directly in an activity.
 */
package com.velbevik.view.fragment.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.share.SendItineraryTask;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class ShareTripLinkFragment extends MtripBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.dialog_share_trip_link_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.shareByMailBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AnalyticsHelper.logShare(getContext(), "itinerary", "email", -1);
                AsyncRunner.runInBackground(new SendItineraryTask((BaseMtripActivity) getActivity(),
                        SuggestionDao.getInstance(getContext())));
                // Closes right after starting the task, without waiting for the email to be sent.
                close();
            }
        });


        SuggestionDao dao = SuggestionDao.getInstance(getContext());
        final String finalUrl = TripHelper.getItineraryUrl(dao);
        if (!TextUtils2.isBlank(finalUrl))
            view.findViewById(R.id.visitPageBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The page opens and the screen closes only when showNoInternet returns true.
                    if (showNoInternet()) {
                        ActivityNavigator.openCustomTab("https://" + finalUrl,
                                (BaseMtripActivity) getActivity());
                        close();
                    }
                }
            });
        else
            view.findViewById(R.id.visitPageBtn).setVisibility(View.GONE);
    }

    final void close() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogFragment)
            ((DialogFragment) parentFragment).dismiss();
        else
            ((BaseMtripActivity) getActivity()).exitFlow();
    }
}
