package com.velbevik.view.fragment.poi2;

import android.view.MotionEvent;
import android.view.View;

// Swallows every touch so it does not reach the views below.
final class ConsumeTouchListener implements View.OnTouchListener {
    /**
     * The listener holds no state, so one shared instance serves every view.
     */
    public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

    public ConsumeTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
