package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.view.component.police.TextViewStyleBase;

/**
 * Text view that always measures as a square of its larger side, e.g. 80x30 becomes 80x80, then
 * re-sets its text to refit.
 */
public class SquareTextView extends TextViewStyleBase {

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * force the view to force the width so the view is a square
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resize to a square as default
        int newSize = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(newSize, newSize);
        //reset text to make sure it is still adjusted to box (after we resized)
        setText(getText());
    }
}
