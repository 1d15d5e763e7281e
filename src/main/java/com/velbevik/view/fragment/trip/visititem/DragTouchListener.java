package com.velbevik.view.fragment.trip.visititem;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchHost;

/**
 * Tells the host a drag starts as soon as the handle is pressed, before any movement.
 */
final class DragTouchListener implements View.OnTouchListener {
    private final PoiItemHolder holder;
    private final VisitSwitchHost callback;

    DragTouchListener(PoiItemHolder holder, VisitSwitchHost callback) {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        PoiItemHolder holder = this.holder;
        VisitSwitchHost callback = this.callback;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            callback.startDrag(holder);
        }
        // Returns false so the event is not consumed and the view still receives the rest of the
        // gesture.
        return false;
    }
}
