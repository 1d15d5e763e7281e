/*
 * Handles the rate-now button. It marks the app as voted, clears remind-later and zeroes COUNTER
 * whether or not a connection is available. Only when the host activity's internet check passes
 * does it also set DONT_ASK_AGAIN, log a yes rating and open the store page. The dialog is
 * dismissed in every case.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class RateNowListener implements View.OnClickListener {

    private final RateAppDialog fragment;

    public RateNowListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Context context = fragment.getContext();
        AnalyticsHelper.logUserAction("rate the app now");
        AppSettings settings = AppSettings.getInstance(context);
        settings.putBoolean("ALREADY_VOTED", true);
        settings.putBoolean("REMIND_ME_LATER", false);
        // These three writes run before the connectivity check, so an offline tap still counts as
        // voted.
        settings.putInt("COUNTER", 0);

        // The host activity must be a BaseMtripActivity, or this cast throws. The not-connected
        // message id is passed to checkInternet.
        if (((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            settings.putBoolean("DONT_ASK_AGAIN", true);

            Bundle params = new BundleBuilder().putString("action", "app_rating").putString("value", "yes").bundle;
            AnalyticsReporter.logEvent2(context, "other", params);

            ActivityNavigator.openUrlInBrowser("market://details?id=" + fragment.getActivity().getPackageName(), (BaseMtripActivity) fragment.getActivity());
        }

        fragment.dismiss();
    }
}
