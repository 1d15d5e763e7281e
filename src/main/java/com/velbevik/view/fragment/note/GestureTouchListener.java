/*
 * Passes each touch on the photo to the fragment's gesture detector and returns whether it
 * consumed the event, so taps and swipes reach the fragment's callbacks.
 */
package com.velbevik.view.fragment.note;

import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener {
    
    private final FullScreenPictureFragment fragment;

    public GestureTouchListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final boolean onTouch(View view, MotionEvent event) {
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
