package com.velbevik.view.fragment.travel;

import androidx.constraintlayout.motion.widget.MotionLayout;

/**
 * Every callback, whatever its arguments, recomputes the dialog's button colors; none depends on
 * which callback fired.
 */
final class TransitionListener implements MotionLayout.g {

    final CruiseTransportDialog dialog;

    TransitionListener(CruiseTransportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void a(MotionLayout motionLayout) {
        dialog.updateButtonColors();
    }

    @Override
    public final void a(MotionLayout motionLayout, float progress) {
        dialog.updateButtonColors();
    }

    @Override
    public final void b(MotionLayout motionLayout) {
        dialog.updateButtonColors();
    }

    @Override
    public final void c(MotionLayout motionLayout) {
        dialog.updateButtonColors();
    }
}
