package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

public class SquareIconTextView extends IconTextView {

    /**
     * Defaults to true, so instances are square unless turned off.
     */
    private boolean squareModeActive = true;

    public SquareIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * force the view to force the width so the view is a square
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(squareModeActive) {

            // resize to a square as default
            int newSize = Math.max(getMeasuredHeight(), getMeasuredWidth());
            setMeasuredDimension(newSize, newSize);
            //reset text to make sure it is still adjusted to box (after we resized)
            setText(getText());
        }
    }

    /**
     * Does not request a new layout. The change applies on the next measure pass.
     */
    public void setSquareModeActive(boolean active){
        this.squareModeActive = active;
    }

}
