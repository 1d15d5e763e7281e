/*
 * Reuses the parent's init, then turns the inherited exclamation flag on and, outside the layout
 * editor, puts the icon typeface on the inherited text paint.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;

/**
 * Class to display icon since image not found
 *
 */
public class PictureDefaultImageView extends PositionImageView {
  public PictureDefaultImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public PictureDefaultImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected final void init() {
    // This runs first, so the assignments after it override whatever the parent's init set.
    super.init();

    showExclamation = true;
    if (!isInEditMode()) {
      textPaint.setTypeface(Typefaces.getMtripFont(getContext()));
    }
  }
}
