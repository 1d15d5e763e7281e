/*
 * Touch listener for the first button of a ToggleButtonPair. When the finger lifts, it runs an
 * optional caller listener, then flips the first button and unchecks the second.
 */
package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;

final class PrimaryToggleTouchListener implements View.OnTouchListener {
    private final ToggleButtonPair owner;
    private final View.OnTouchListener delegate;

    public PrimaryToggleTouchListener(ToggleButtonPair toggleButtonPair, View.OnTouchListener onTouchListener) {
        this.owner = toggleButtonPair;
        this.delegate = onTouchListener;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = true;
        ToggleButtonPair toggleButtonPair = this.owner;
        View.OnTouchListener onTouchListener = this.delegate;
        // Only ACTION_UP toggles; other actions return false so the button handles them as
        // usual.
        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        // With a null delegate, consumed stays true and the up event is swallowed. Otherwise the
        // delegate's answer is returned.
        if (onTouchListener != null) {
            consumed = onTouchListener.onTouch(view, motionEvent);
        }
        // This runs even when the delegate returned false.
        ToggleButtonPair.selectExclusive(toggleButtonPair.firstToggle, toggleButtonPair.secondToggle);
        return consumed;
    }
}
