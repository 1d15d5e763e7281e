/*
 * Fits the drawable inside the box given by the measure specs while keeping its intrinsic aspect
 * ratio. The tighter side is used whole and the other side is scaled. Without a drawable the view
 * measures 0x0, and any exception falls back to default ImageView measuring.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Class that increase or decrease the size of the ImageView depending on the available width
 *
 */
public class ImageViewHalfScreen extends ImageViewWithCallBack {
  public ImageViewHalfScreen(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImageViewHalfScreen(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try {
      Drawable d = getDrawable();

      if (d == null) {
        setMeasuredDimension(0, 0);
        return;
      }

      float proportion = d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
      float availableProportion = MeasureSpec.getSize(widthMeasureSpec) / (float) MeasureSpec.getSize(heightMeasureSpec);
      // The drawable is relatively wider than the box, so width is the limit. Example: a 400x200
      // drawable (2.0) in 300x300 (1.0) gives 300x150.
      if (proportion >= availableProportion) {
        int expectedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int expectedHeight = (int) (expectedWidth / proportion);
        setMeasuredDimension(expectedWidth, expectedHeight);
      } else {
        // The drawable is relatively taller. Example: a 200x400 drawable (0.5) in 300x300 gives
        // 150x300.
        int expectedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int expectedWidth = (int) (expectedHeight * proportion);
        setMeasuredDimension(expectedWidth, expectedHeight);
      }
    } catch (Exception e) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
