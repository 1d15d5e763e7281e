/*
 * A view that fills the lower half of an ellipse with a vertical linear gradient. initPaint builds
 * the shader from gradientColors and the current height. It runs again whenever the colours or the
 * size change.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a half arc filled with a vertical gradient.
 */
public class ShadowArcImageView extends View {

    Paint paint;
    private RectF arcBounds;
    int[] gradientColors;

    public ShadowArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gradientColors = new int[]{
                0xb3959595,
                0x3be4e4e4,
                0xffffffff,
                0xffffffff
        };
        initPaint();
    }

    public ShadowArcImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gradientColors = new int[]{
                0xb3959595,
                0x3be4e4e4,
                0xffffffff,
                0xffffffff
        };
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if(!isInEditMode()) {

            // The gradient spans y from 0 to the view height, so for height 100 the stops fall at
            // y 0, 50, 55 and 100. The colour array must have four entries to match these four
            // positions.
            paint.setShader(new LinearGradient(0, 0, 0, this.getHeight(), gradientColors,
                    new float[] { 0, 0.5f, 0.55f, 1 }, Shader.TileMode.CLAMP) );
        }
    }

    public void setColors(int[] colors){
        this.gradientColors = colors;
        initPaint();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if(arcBounds == null){
            int leftMargin = 10;
            // Extending the box from -height to height centers the ellipse on the top edge, so the
            // 0 to 180 degree sweep fills the full height. For width 300 and height 100 this gives
            // RectF(10, -100, 290, 100).
            arcBounds = new RectF(leftMargin, -this.getHeight(), this.getWidth() - leftMargin, this.getHeight());
        }

        canvas.drawArc(arcBounds, 0, 180, false, paint);
    }
}
