/*
 * Measures the view so the drawable's intrinsic aspect ratio is kept while the box from the
 * measure specs is fully covered. One side matches the spec and the other grows past it. Without a
 * drawable the view measures 0x0, and an exception falls back to default measuring.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Class to keep the proportions of the image
 * 
 *
 */
public class ImageViewKeepProportion extends ImageViewWithCallBack {

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   */
  public ImageViewKeepProportion(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   * @param defStyle int
   */
  public ImageViewKeepProportion(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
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
      // The comparison is the reverse of a fit, so the side that ends up larger than the box is
      // the one scaled. Example: a 200x400 drawable (0.5) in 300x300 (1.0) gives width 300 and
      // height 600.
      if (proportion <= availableProportion) {
        int expectedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int expectedHeight = (int) (expectedWidth / proportion);
        setMeasuredDimension(expectedWidth, expectedHeight);
      } else {
        // Example: a 400x200 drawable (2.0) in 300x300 gives height 300 and width 600.
        int expectedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int expectedWidth = (int) (expectedHeight * proportion);
        setMeasuredDimension(expectedWidth, expectedHeight);
      }
    } catch (Exception e) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
