package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the miles choice selects it. The true result consumes the event.
 */
final class ProfileTouchInterceptListener implements View.OnTouchListener {
    private final SettingsDialogFragment fragment;

    public ProfileTouchInterceptListener(final SettingsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return fragment.selectMiles();
    }
}
