/*
 * Forwards every MotionLayout event (start, each progress change, completion and trigger) to the
 * dialog's updateButtonColors, so the button colours follow the header animation at every step.
 * The dialog attaches it in onViewCreated after choosing the scene, and the ids and progress
 * values are ignored.
 */
package com.velbevik.view.fragment.travel;

import androidx.constraintlayout.motion.widget.MotionLayout;

final class TransitionListener implements MotionLayout.TransitionListener {

    final CruiseTransportDialog dialog;

    TransitionListener(CruiseTransportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
        dialog.updateButtonColors();
    }

    @Override
    public final void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
        dialog.updateButtonColors();
    }

    @Override
    public final void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
        dialog.updateButtonColors();
    }

    @Override
    public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
        dialog.updateButtonColors();
    }
}
