/*
 * Draws a downward-pointing triangle in two passes. onDraw fills the full-size triangle in
 * colorBorder, then fills a slightly inset triangle in colorArrow over it, so a thin edge of the
 * border color shows along the slanted sides. initPaint runs from both constructors and sets fill
 * style, fill type and default colors. The setters replace the colors, and the new colors apply on
 * the next draw. One Path is rebuilt for each pass.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

public class ArrowBallon extends View {

    protected int colorBorder;
    protected int colorArrow;

    final Paint paint = new Paint();
    final Path arrowPath = new Path();

    public ArrowBallon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint();
    }

    public ArrowBallon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaint();
    }

    /**
     * Because this runs from the constructors, an override runs before the subclass's own field
     * initializers. In edit mode, which is the layout preview, resource lookups are skipped and
     * fixed red and blue are used instead.
     */
    protected void initPaint() {
        // set size
        {
			int strokeSize= 6;
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth((int) CommonUtils.toPixels(strokeSize, this.getResources().getDisplayMetrics()));
        }    
        // set path
        if (!this.isInEditMode()) {
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
        }
        // set Colors
        if (!this.isInEditMode()) {
            colorBorder = ContextCompat.getColor(this.getContext(), R.color.ultraLightGreyColor);
            colorArrow  = 0xFFFFFFFF;
        } else {
            colorBorder = Color.RED;
            colorArrow  = Color.BLUE;
        }
    }
    
    // UI processing
	
	public void setColorBorder(int color) {
		this.colorBorder = color;
	}
	
    public void setColorArrow(int color) {
		this.colorArrow = color;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        final int centerWidth  = this.getMeasuredWidth(), centerHeight = this.getMeasuredHeight();
        if (centerWidth < 0 || centerHeight < 0) return;
        // The outer triangle has its tip at the bottom center and its base along the top edge. The
        // border pass must come first because the arrow pass paints over it.
        prepareArrow(centerWidth,centerHeight);
        paint.setColor(colorBorder);
        canvas.drawPath(arrowPath, paint);
        prepareBorder(centerWidth,centerHeight);
        paint.setColor(colorArrow);
        canvas.drawPath(arrowPath, paint);
        super.onDraw(canvas);
    }


    private void prepareArrow(int centerWidth, int centerHeight) {
        arrowPath.reset();
        arrowPath.moveTo(centerWidth/2, centerHeight);
        arrowPath.lineTo(0            , 0          );
        arrowPath.lineTo(centerWidth  ,0           );
        arrowPath.close();
    }

    private void prepareBorder(int centerWidth, int centerHeight) {
        arrowPath.reset();
        // The inset is 1 px at the tip and left corner and 2 px at the right corner. For a 40x20
        // view, the corners (20,20),(0,0),(40,0) become (20,19),(1,0),(38,0), leaving no border
        // along the top edge.
        arrowPath.moveTo(centerWidth/2, centerHeight-1);
        arrowPath.lineTo(1            , 0             );
        arrowPath.lineTo(centerWidth-2  ,0            );
        arrowPath.close();
    }

}
