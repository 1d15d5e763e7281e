/*
 * On a click, reaches the activity through the adapter and calls trackEvent with the app name from
 * AppSettings2 and true.
 */
package com.velbevik.view;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSettings2;

final class SuggestionProfileClickListener implements View.OnClickListener {
    private final SuggestedItineraryActivity.ItineraryAdapter adapter;

    public SuggestionProfileClickListener(SuggestedItineraryActivity.ItineraryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        SuggestedItineraryActivity.ItineraryAdapter adapter = this.adapter;
        Context applicationContext = adapter.activity.getApplicationContext();
        // Nothing is sent when there is no application context or the activity is finishing.
        if (applicationContext != null && !adapter.activity.isFinishing()) {
            SuggestedItineraryActivity activity = adapter.activity;
            // init is called with the context before the app name is read through valueOrEmpty.
            AppSettings2.init(applicationContext);
            activity.trackEvent(AppSettings2.valueOrEmpty(AppSettings2.appName, applicationContext), true);
        }
    }
}
