package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;

/**
 * Class for drawing icon TextView
 *
 */
public class MapBtnSquareTextView extends SquareOptionTextView {

  /**
   * Constructor
   *
   * @param context  Context
   * @param attrs    AttributeSet
   * @param defStyle int
   */
  public MapBtnSquareTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Constructor
   *
   * @param context Context
   * @param attrs   AttributeSet
   */
  public MapBtnSquareTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Apply the style, enable square mode and set the icon typeface.
   *
   * @param attrs AttributeSet
   */
  @Override
  public final void applyStyle(AttributeSet attrs) {
    // The parent style runs first, so the square mode and icon typeface set here override anything
    // it applied.
    super.applyStyle(attrs);
    setSquareModeActive(true);
    setTypeface(Typefaces.getMtripFont(getContext().getApplicationContext()));
  }
}
