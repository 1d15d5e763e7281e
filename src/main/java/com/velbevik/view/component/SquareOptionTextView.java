package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.view.component.police.TextViewStyleBase;

public class SquareOptionTextView extends TextViewStyleBase {

    /**
     * Off by default, so the view measures like a plain text view until enabled.
     */
    private boolean squareModeActive = false;

    public SquareOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
