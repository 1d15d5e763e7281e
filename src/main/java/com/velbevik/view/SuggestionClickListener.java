/*
 * Holds the itinerary activity it was built for; each click calls the static syncIfIdle with it,
 * and that method decides whether a sync happens.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Passes any click to SuggestedItineraryActivity.syncIfIdle.
 */
final class SuggestionClickListener implements View.OnClickListener {
    private final SuggestedItineraryActivity activity;

    public SuggestionClickListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SuggestedItineraryActivity.syncIfIdle(activity);
    }
}
