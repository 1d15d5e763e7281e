/*
 * A text view that, after each draw, shrinks its text in 2px steps until the last line fits the
 * view height or the size drops below 8px.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class TextFitTextView extends AppCompatTextView {

    boolean fitToBox = true;

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFitTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public void setFitTextToBox(Boolean fit){
        this.fitToBox = fit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(fitToBox){
            
            while(true) {
            final int myHeight = this.getHeight();
            this.getWidth();
            final int myLineCount = this.getLineCount();
            Rect storeLineRect = new Rect();
            this.getLineBounds(0, storeLineRect); // Set Top, Left position
            // getLineBounds returns the baseline of the given line, so that baseline is what gets
            // compared with the view height.
            final int lastLineBottom = this.getLineBounds(myLineCount-1, storeLineRect);
            float currentTextSize = this.getTextSize();

                // shrink the text while the last line overflows the box
                if(lastLineBottom>myHeight && currentTextSize>=8){

                    // Starting from 20px, the size can go 18, 16 and on down to 6, because a size
                    // of 8 still passes the check and steps once more.
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize-2);
                }
                else{
                    return;
                }
            }
        }
    }


}
