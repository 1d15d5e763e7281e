/*
 * Plain View that paints a downward arrow filling its measured size in one colour. A vertical stem
 * in the middle third spans the top half, and a triangular head spans the bottom half with its tip
 * at the bottom centre. The Path is rebuilt from the current size on every draw, and failures are
 * logged.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

/**
 * User routing marker - a downward arrow with no symbol/text on it
 */
public class UserRoutingMarkerVector extends View {

    /**
     * No flags are passed here; anti-aliasing is turned on in initPaint.
     */
    final Paint paint = new Paint();

    /**
     * Reused between draws and reset at the start of each one.
     */
    final Path path = new Path();

    public UserRoutingMarkerVector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public UserRoutingMarkerVector(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setStyle(Paint.Style.FILL);
        final int border = (int) CommonUtils.toPixels(5, getResources().getDisplayMetrics());
        paint.setStrokeWidth(border);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The colour is read from resources once and no setter changes it.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            final int mr = getMeasuredWidth();
            final int mb = getMeasuredHeight();

            // Without the reset, the new outline would be appended to the previous one.
            path.reset();
            // Stem in the upper half, arrow head in the lower half
            path.moveTo((mr - 0) / 3, 0);
            // Integer division, for a 30 x 40 view: the stem runs from x 10 to 20 between y 0 and
            // 20. The head then goes out to (30,20), down to the tip (15,40), across to (0,20) and
            // back in to (10,20) before closing at (10,0).
            path.lineTo(mr - (mr - 0) / 3, 0);
            path.lineTo(mr - (mr - 0) / 3, mb - ((mb) / 2));
            path.lineTo(mr + 0, mb - ((mb) / 2));
            path.lineTo(mr / 2, mb + 0);
            path.lineTo(0, mb - ((mb) / 2));
            path.lineTo((mr - 0) / 3, mb - ((mb) / 2));
            path.lineTo((mr - 0) / 3, 0);
            canvas.drawPath(path, paint);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // Called after the arrow is drawn; a plain View draws nothing of its own in onDraw.
        super.onDraw(canvas);
    }
}
