/*
 * Shared touch listener that marks every touch as consumed without acting on it, so the banner
 * pager ignores manual swipes.
 */
package com.velbevik.view.travel.slideshow;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer implements View.OnTouchListener {

    public static final TouchConsumer instance = new TouchConsumer();

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        return true;
    }

    public TouchConsumer() {
    }
}
