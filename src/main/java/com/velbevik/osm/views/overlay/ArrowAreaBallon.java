/*
 * Draws the same two-pass triangle as its parent and changes only the setup. Outside edit mode its
 * colors come from the bottom-bar color resources, and the whole view is drawn at 70% opacity.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

public class ArrowAreaBallon extends ArrowBallon{
	
    public ArrowAreaBallon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrowAreaBallon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from the superclass constructor before any field initializer of this class, so it may
     * rely only on inherited fields.
     */
    @Override
    protected final void initPaint() {
        // set size
        {
			int strokeSize= 6;
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth((int) CommonUtils.toPixels(strokeSize, getResources().getDisplayMetrics()));
        }    
        // set path
        if (!this.isInEditMode()) {
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
        }
        // set Colors
        if (!this.isInEditMode()) {
            colorBorder = ContextCompat.getColor(this.getContext(), R.color.bottomBarBkgColor);
            colorArrow  = ContextCompat.getColor(this.getContext(), R.color.bottomBarBkgColor_pressed);
        } else {
            colorBorder = Color.RED;
            colorArrow  = Color.BLUE;
        }
		
		// View-level alpha scales both the border fill and the arrow fill, so the pointer stays
		// translucent whatever alpha the colors carry.
		setAlpha(0.7f);
    }
	   
}
