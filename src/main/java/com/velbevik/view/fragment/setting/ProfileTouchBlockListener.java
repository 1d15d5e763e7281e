package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the kilometers choice selects it. The true result consumes the event.
 */
final class ProfileTouchBlockListener implements View.OnTouchListener {
    private final SettingsDialogFragment fragment;

    public ProfileTouchBlockListener(final SettingsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return fragment.selectKilometers();
    }
}
