package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Pinch-zoom image view for a rendered PDF page, with zoom steps for the zoom buttons.
 */
public class PinchPdfImageView extends ImageViewTouch {

    public PinchPdfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchPdfImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zooms in by one double-tap step, up to the maximum scale.
     */
    public void zoomIn() {
        zoomTo(Math.min(getMaxScale(), getScale() + getScaleFactor()), mDefaultAnimationDuration);
    }

    /**
     * Zooms out by one double-tap step, down to the minimum scale.
     */
    public void zoomOut() {
        zoomTo(Math.max(getMinScale(), getScale() - getScaleFactor()), mDefaultAnimationDuration);
    }
}
