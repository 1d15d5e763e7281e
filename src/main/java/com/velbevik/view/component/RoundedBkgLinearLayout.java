/*
 * A LinearLayout that paints a colour behind its children in one of two modes, chosen by
 * plainBackground. In plain mode the colour from R.color.compass_circle_color, or blue in the
 * layout editor, becomes the ordinary view background. In the other mode the colour is held in
 * circlePaint and the real background is made transparent. onMeasure then squares the view, and
 * onDraw paints a centered circle before the children are drawn.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class RoundedBkgLinearLayout extends LinearLayout{

    private boolean plainBackground = true;
    private Paint circlePaint;

    public RoundedBkgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing this flag lets the circle drawing in
        // onDraw run.
        this.setWillNotDraw(false);

        if(plainBackground){
            if(!isInEditMode()){
                int circleBkgColor = ContextCompat.getColor(getContext(), R.color.compass_circle_color);
                this.setBackgroundColor(circleBkgColor);
            }
            else{
                this.setBackgroundColor(Color.BLUE);
            }
        }
        else{
            circlePaint = new Paint();
            if(!isInEditMode()){
                int circleBkgColor = ContextCompat.getColor(getContext(), R.color.compass_circle_color);
                circlePaint.setColor(circleBkgColor);
            }
            else{
                this.setBackgroundColor(Color.BLUE);
            }

            // set paint to anti alias so it doesn't look jagged
            circlePaint.setAntiAlias(true);
        }

    }

    /**
     * In circle mode the colour goes into circlePaint and the real background is cleared to 0, so
     * only the circle shows. The null check covers calls made before the paint exists or after it
     * is released on detach.
     */
    @Override
    public void setBackgroundColor(int circleBkgColor) {
        if(plainBackground){
            super.setBackgroundColor(circleBkgColor);
        }
        else{
            if(circlePaint != null){
                circlePaint.setColor(circleBkgColor);
            }

            super.setBackgroundColor(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        this.circlePaint =null;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if(!plainBackground){
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // draw the circle
            int radius = (Math.min(width, height) / 2);
            canvas.drawCircle(width / 2, height / 2, radius, circlePaint);
        }

        // draw the view content on top of the circle
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(plainBackground){
            return;
        }

        // resize to a square as default
        int newSize = Math.max(getMeasuredHeight(), getMeasuredWidth());
        // The view becomes square on its larger side, so a 120x80 measurement becomes 120x120.
        setMeasuredDimension(newSize, newSize);
    }

}
