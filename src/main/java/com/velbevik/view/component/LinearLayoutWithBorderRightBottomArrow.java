/*
 * Draws a filled triangle in the bottom-right corner plus a stroked line down the right edge,
 * beneath the children. onMeasure reserves right padding once, sized from the triangle, so content
 * clears it. The constructor enables drawing, because a LinearLayout skips onDraw by default.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

public class LinearLayoutWithBorderRightBottomArrow extends LinearLayout {

  Path path = new Path();
  private boolean padded = false;

  private int arrowSize = 10;
  private int borderInset = 4;

  private Paint paint;

  public LinearLayoutWithBorderRightBottomArrow(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setWillNotDraw(false);

    // The result is used in drawing as a percentage of the height, via arrowSize/100.
    arrowSize = (int) CommonUtils.toPixels(14, getResources().getDisplayMetrics());

    paint = new Paint();
    if (!isInEditMode()) {
      paint.setColor(ContextCompat.getColor(getContext(), R.color.lightGreyColor));
    } else {
      setBackgroundColor(Color.BLUE);
    }
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    if (isInEditMode()) {
      return;
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    path.reset();

    final int offsetRight = getMeasuredWidth() - borderInset;
    final int offsetBottom = getMeasuredHeight() - borderInset;
        
        path.moveTo(offsetRight, offsetBottom);//bottom-right
        // Example: arrowSize 42 and height 204 give offsetBottom 200 and a triangle leg of 84 px.
        float arrowutButtom = arrowSize / 100f * (float) offsetBottom;
        path.lineTo(offsetRight - arrowutButtom, offsetBottom);//bottom
        path.lineTo(offsetRight, offsetBottom - arrowutButtom);//right
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        
        // The triangle stays in the path, so the stroke pass outlines it again together with this
        // right-edge line from the top down to the inset bottom.
        path.moveTo(offsetRight, 0);//top-right
        path.lineTo(offsetRight, offsetBottom);//right bottom
    paint.setStyle(android.graphics.Paint.Style.STROKE);
    canvas.drawPath(path, paint);

    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int h = getMeasuredHeight();

    if (!padded && h > 0) {
      // Set only once because of padded. Example: height 200 and arrowSize 42 give 80 px of right
      // padding.
      float padding = h * (arrowSize / 100f) - borderInset;
      setPadding(getPaddingLeft(), getPaddingTop(), (int) padding, getPaddingBottom());
      padded = true;
    }
  }
}
