/*
 * An image view that clips its drawing to a rounded rectangle with a corner radius of cornerRadius
 * pixels, 10 by default. setRounded and onSizeChanged both rebuild clipPath from a size, and
 * onDraw clips the canvas to that path before the image is drawn.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedCornerImageView extends AppCompatImageView{

    private int cornerRadius;
    private Path clipPath;

    private void init() {
        // software layer for clipping the canvas by a path
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // At this point getWidth and getHeight are still 0, so the path stays empty until
        // onSizeChanged rebuilds it at the real size.
        setRounded(10);
    }

    public void setRounded(int radius) {
        this.cornerRadius = radius;
        clipPath = new Path();
        clipPath.addRoundRect(new RectF(0.0F, 0.0F, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A 200x100 view with radius 10 gets a 200x100 rectangle with 10px quarter-circle corners.
        if(w != oldw || h != oldh){
            clipPath = new Path();
            clipPath.addRoundRect(new RectF(0.0F, 0.0F, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Here we draw clipped view as Path

        if(getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0){
            // Not yet measured: rebuilds the path with the current radius over the current, empty size.
            setRounded(cornerRadius);
        }

        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}
