/*
 * Touching the second distance toggle stores false under "distance_unit_key" in the owner's
 * session, on every touch event, and returning true consumes the event so the toggle's own
 * handling does not run.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

final class DisableDistanceTouchListener implements View.OnTouchListener {
    private final GeneralSettingsFragment owner;
    public DisableDistanceTouchListener(
            GeneralSettingsFragment generalSettingsFragment) {
        this.owner =generalSettingsFragment;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        owner.session.putBoolean("distance_unit_key", false);
        return true;
    }
}
