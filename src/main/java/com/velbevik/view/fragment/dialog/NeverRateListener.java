/*
 * Handles the rate dialog's never-ask button. It logs the choice to both analytics sinks and
 * stores DONT_ASK_AGAIN in AppSettings. It then queues a ForceCheckInTask for the host activity on
 * the background runner and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;

final class NeverRateListener implements View.OnClickListener {

    private final RateAppDialog fragment;

    public NeverRateListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Context context = fragment.getContext();
        AnalyticsHelper.logUserAction("rate the app never");

        AppSettings settings = AppSettings.getInstance(context);
        Bundle params = new BundleBuilder().putString("action", "app_rating").putString("value", "no").bundle;
        AnalyticsReporter.logEvent2(context, "other", params);
        settings.putBoolean("DONT_ASK_AGAIN", true);

        // The activity is read while the fragment is still attached; getActivity() returns null
        // once a fragment is detached.
        FragmentActivity activity = fragment.getActivity();
        // The task runs off the main thread, so the dismiss below does not wait for it.
        AsyncRunner.runInBackground(new ActivityNavigator.ForceCheckInTask(activity));

        fragment.dismiss();
    }
}
