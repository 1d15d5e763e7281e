/*
 * Handles the remind-later button. It logs a later rating to both analytics sinks, sets
 * REMIND_ME_LATER, resets COUNTER to zero and dismisses the rate dialog. ALREADY_VOTED and
 * DONT_ASK_AGAIN are left unchanged.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;

final class RemindLaterListener implements View.OnClickListener {

    private final RateAppDialog fragment;

    public RemindLaterListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Context context = fragment.getContext();
        AnalyticsHelper.logUserAction("rate the app later");
        AnalyticsReporter.logEvent2(context, "other", new BundleBuilder().putString("action", "app_rating").putString("value", "later").bundle);

        AppSettings settings = AppSettings.getInstance(context);
        settings.putBoolean("REMIND_ME_LATER", true);
        settings.putInt("COUNTER", 0);

        fragment.dismiss();
    }
}
