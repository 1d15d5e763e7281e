/*
 * Animator update listener that calls invalidate() on its TouchInterceptor for every animation
 * update, so the view is redrawn on each frame.
 */
package com.velbevik.view.component;

import android.animation.ValueAnimator;

final class InvalidateOnUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final TouchInterceptor touchInterceptor;

    public InvalidateOnUpdateListener(TouchInterceptor parent) {
        touchInterceptor = parent;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        touchInterceptor.invalidate();
    }
}
