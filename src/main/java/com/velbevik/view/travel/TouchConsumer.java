package com.velbevik.view.travel;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swallows every touch so the view it is set on cannot be swiped by hand.
 */
final class TouchConsumer implements View.OnTouchListener {
    public static final TouchConsumer INSTANCE = new TouchConsumer();

    public TouchConsumer() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the event, so the view's own touch handling never runs.
        return true;
    }
}
