/*
 * Holds the activity it was built for and calls its showSettings on each click, whichever view was
 * clicked.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Passes a retry click to GuideIAMtripActivity.showSettings.
 */
final class IamtripRetryClickListener implements View.OnClickListener {
    private final GuideIAMtripActivity activity;

    public IamtripRetryClickListener(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.showSettings();
    }
}
