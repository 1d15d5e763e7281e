/*
 * Sizes the view to the aspect ratio of the last bitmap passed to setImageBitmap. In landscape the
 * height comes from the measure spec and the width follows it, and in portrait the width comes
 * from the spec and the height follows. With no stored bitmap, normal ImageView measuring applies.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velbevik.tools.CommonUtils;

public class ImageViewFixedHeight extends AppCompatImageView {
  /**
   * Only setImageBitmap sets this, so images set by other means leave the previous bitmap, or
   * none, driving the measurement.
   */
  private Bitmap bitmap;

  public ImageViewFixedHeight(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImageViewFixedHeight(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setImageBitmap(final Bitmap bitmap) {
    this.bitmap = bitmap;
    super.setImageBitmap(bitmap);
  }

  @Override
  protected void onMeasure(int originalWidthMeasureSpec, int originalHeightMeasureSpec) {
    final int orientation = CommonUtils.getScreenOrientation(getContext());
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (bitmap != null) {
        final int maxHeight = MeasureSpec.getSize(originalHeightMeasureSpec);
        // Example: a spec height of 300 and a 400x200 bitmap give a width of 300*400/200 = 600.
        // Only the spec size is read, not its mode.
        final int maxWidth = maxHeight * bitmap.getWidth() / bitmap.getHeight();
        setMeasuredDimension(maxWidth, maxHeight);
      } else {
        super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
      }
    } else {
      if (bitmap != null) {
        final int maxWidth = MeasureSpec.getSize(originalWidthMeasureSpec);
        // In portrait, the width comes from the spec and the height keeps the bitmap ratio.
        final int maxHeight = maxWidth * bitmap.getHeight() / bitmap.getWidth();
        // Example: a spec width of 360 and a 400x200 bitmap give a height of 360*200/400 = 180.
        setMeasuredDimension(maxWidth, maxHeight);
      } else {
        super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
      }

    }
  }

}
