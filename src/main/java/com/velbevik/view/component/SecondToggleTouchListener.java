/*
 * Touch listener for the second button of a DualToggle. On finger lift it runs the optional custom
 * listener, then checks the second button and unchecks the first.
 */
package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;

final class SecondToggleTouchListener implements View.OnTouchListener {

    private final DualToggle toggle;
    private final View.OnTouchListener delegate;

    public SecondToggleTouchListener(DualToggle toggle, View.OnTouchListener delegate) {
        this.toggle = toggle;
        this.delegate = delegate;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean result = delegate != null ? delegate.onTouch(view, event) : true;
            DualToggle.setExclusiveChecked(toggle.secondButton, toggle.firstButton);
            return result;
        }
        // Every action other than the lift returns false, so ACTION_DOWN and moves still reach the
        // button's own touch handling.
        return false;
    }
}
