/*
 * Draws only a filled triangle in the bottom-right corner, beneath the children, with no border.
 * onMeasure reserves right padding once, sized from the triangle. The constructor enables drawing,
 * because a LinearLayout skips onDraw by default.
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

public class LinearLayoutWithBottomArrow extends LinearLayout {


  Path path = new Path();
  private boolean padded = false;

  private int arrowSize = 10;
  private int borderInset = 4;

  private Paint paint;

  public LinearLayoutWithBottomArrow(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setWillNotDraw(false);

    // The value is later divided by 100 and used as a fraction of the height.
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
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    path.reset();

    final int offsetRight = getMeasuredWidth() - borderInset;
    final int offsetBottom = getMeasuredHeight() - borderInset;

    path.moveTo(offsetRight, offsetBottom);//bottom-right
    // Example: arrowSize 42 and height 204 give offsetBottom 200 and a leg of 84 px.
    float arrowutButtom = arrowSize / 100f * (float) offsetBottom;
    path.lineTo(offsetRight - arrowutButtom, offsetBottom);//bottom
    path.lineTo(offsetRight, offsetBottom - arrowutButtom);//right
    path.close();
    // The paint is still in the FILL style from the constructor, because nothing here changes it.
    canvas.drawPath(path, paint);

    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int h = getMeasuredHeight();

    // Runs once. Example: height 200 and arrowSize 42 give 200*0.42-4 = 80 px of right padding,
    // which replaces any earlier right padding.
    if (!padded && h > 0) {
      float padding = h * (arrowSize / 100f) - borderInset;
      setPadding(getPaddingLeft(), getPaddingTop(), (int) padding, getPaddingBottom());
      padded = true;
    }
  }
}
