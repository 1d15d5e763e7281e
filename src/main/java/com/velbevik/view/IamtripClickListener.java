/*
 * The activity is fixed when the listener is built, so the listener acts only on that screen; the
 * clicked view itself is ignored.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Passes any click to GuideIAMtripActivity.showAbout.
 */
final class IamtripClickListener implements View.OnClickListener {
    private final GuideIAMtripActivity activity;

    public IamtripClickListener(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.showAbout();
    }
}
