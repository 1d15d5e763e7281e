package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPagerFixed;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ViewPagerWithZoom extends ViewPagerFixed {
    public ViewPagerWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An ImageViewTouch that can still scroll by dx returns true, a PinchPdfImageView that can
     * returns true; all other views use the superclass result.
     */
    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch){
            ImageViewTouch imageViewTouch = (ImageViewTouch) v;
            if (imageViewTouch.canScroll(dx)) {
                return true;
            }
        }
        if (v instanceof PinchPdfImageView){
            PinchPdfImageView imageViewTouch = (PinchPdfImageView) v;
            if (imageViewTouch.canScroll(dx)) {
                return true;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
