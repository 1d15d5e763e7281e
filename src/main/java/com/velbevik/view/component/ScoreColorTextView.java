package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.tahiti.R;

/**
 * This component implements a ring around a textview where the ring changes it colour depending on a score status.
 */
public class ScoreColorTextView extends IconTextView {


    private RectF arcBounds;
    /**
     * Static, so every instance shares it. Each initAttributes overwrites it with 2 dp in pixels,
     * and the arc bounds are inset by it.
     */
    private static int strokeWidth = 20;
    private int score;
    private int scoreColor;
    private int trackColor;
    private Paint backgroundPaint, progressPaint;

    public ScoreColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScoreColorTextView(Context context, AttributeSet attrs) {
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

    @Override
    protected final void initAttributes(AttributeSet attrs) {

        super.initAttributes(attrs);

        TextViewStyleBase.applyTextStyle(this, attrs);

        trackColor = ContextCompat.getColor(this.getContext(), R.color.ultraLightGreyBkgColor);
        strokeWidth = (int) CommonUtils.toPixels(2, getResources().getDisplayMetrics());

        // first draw background, and then the arc drawing will be overlay on it
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.white));
        backgroundPaint.setStyle(Paint.Style.FILL);

        //draw arc after
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // progressPaint must exist before the setBackgroundColor call below, which recolors it.
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.green));

        //default
        this.setBackgroundColor( trackColor );

        // Layout preview shows a sample score of 60.
        if(isInEditMode()){
            setScore(60);
        }

    }

    @Override
    protected final void initTypeface() {

    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(0); //IMPORTANT: let class draw our background
        // The passed color becomes the score arc color, not a background fill.
        scoreColor = color;
        progressPaint.setColor(scoreColor);
    }

    /**
     * Expected range is 0-100. This does not invalidate, so the new value shows on the next draw.
     */
    public void setScore(int score){
        this.score = score;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        //score: 0-100, degrees: 0-360 => deg = 360*score/100
        int arcDeg = 360*score/100;

        // Bounds are computed once from the first measured size and inset by strokeWidth so the
        // stroke stays inside the view. Later size changes don't update them.
        if(arcBounds == null){
            int side = Math.max(
                    this.getMeasuredWidth(),
                    this.getMeasuredHeight());
            arcBounds = new RectF(strokeWidth, strokeWidth, side - strokeWidth, side - strokeWidth);
        }

        // White disc under the ring, drawn first so the arc overlays it.
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), Math.max(arcBounds.width() / 2, arcBounds.height() / 2), backgroundPaint);

        if(arcDeg <= 0){
            //score is 0, draw a full track circle
            progressPaint.setColor(trackColor);
            // Angles run clockwise from 3 o'clock, so 270 starts at the top.
            canvas.drawArc(arcBounds, 270, 360, false, progressPaint);
        }
        else{
            progressPaint.setColor(scoreColor);
            canvas.drawArc(arcBounds, 270, arcDeg, false, progressPaint);

            //Then a track with the rest of the degrees to complete a full circle
            progressPaint.setColor(trackColor);
            // Remaining track: score 60 gives arcDeg 216, startDeg 486 % 360 = 126, restArc (270 -
            // 126 + 360) % 360 = 144, and 216 + 144 = 360. At score 100 restArc is 0.
            int startDeg = 270 + arcDeg;
            startDeg = startDeg % 360;
            int restArc = (270 - startDeg) + 360;
            restArc = restArc % 360;
            canvas.drawArc(arcBounds, startDeg, restArc, false, progressPaint);
        }

        // Text is drawn last, above the ring.
        super.onDraw(canvas);
    }

}
