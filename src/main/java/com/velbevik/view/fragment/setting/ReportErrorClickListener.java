/*
 * Counts taps on the home currency title in the fragment's errorCount and, on a ninth tap, may
 * record a report request and open a feedback email.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class ReportErrorClickListener implements View.OnClickListener {
    private final GeneralSettingsFragment owner;
    public ReportErrorClickListener(
            GeneralSettingsFragment generalSettingsFragment) {
        this.owner =generalSettingsFragment;
    }

    // Every ninth tap asks for a user error report, at most four times.
    @Override
    public void onClick(View v) {
        // Eight taps raise the counter from 0 to 8; the ninth resets it and reads the stored
        // "userErrorRequest" count.
        if (owner.errorCount<8){
            owner.errorCount++;
        }
        else{
            owner.errorCount = 0;
            int count = AppSettings.getInstance(owner.getContext()).getInt("userErrorRequest", 0);
            // Stored counts 0 to 3 allow a report and raise the stored count; at 4 the counter
            // drops to -500, so 509 more taps pass before the next check.
            if (count > 3) {
                owner.errorCount = -500;
            } else {
                AnalyticsReporter.recordReport("User requesting report " );
                AppSettings.getInstance(owner.getContext()).putInt("userErrorRequest", count + 1);
                ActivityNavigator.sendFeedbackEmail("User request report", (BaseMtripActivity) owner.getActivity());
            }
        }
    }
}
