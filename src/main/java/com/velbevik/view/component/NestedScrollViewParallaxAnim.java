/*
 * A nested scroll view that moves one descendant, found by id, downward as the content scrolls,
 * and passes each vertical scroll offset to an optional listener. The id defaults to
 * R.id.pictureRL. The view is looked up on the first scroll and then cached. Initialization also
 * removes fading edges and, outside the layout editor, sets a background built from the
 * guideCellBkg color channels.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.tahiti.R;

/**
 * Class to display a ScrollView with parallax animation
 *
 */
public class NestedScrollViewParallaxAnim extends NestedScrollView {

  /**
   * -1 means no id is set. Once parallaxView has been found, changing this id no longer changes
   * which view moves.
   */
  private int parallaxViewId = -1;

  private View parallaxView;

  private ScrollViewParallaxAnim.ScrollChangedListener scrollListener;
  private int red;
  private int green;
  private int blue;

  /**
   * Constructor
   *
   * @param context Context
   * @param attrs   AttributeSet
   */
  public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Constructor
   *
   * @param context  Context
   * @param attrs    AttributeSet
   * @param defStyle int
   */
  public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setFadingEdgeLength(0);
    if (!isInEditMode()) {
      int argb = ContextCompat.getColor(getContext(), R.color.guideCellBkg);
      // Splits the packed ARGB color into its red, green and blue bytes. The alpha is computed
      // separately below.
      red = (argb >> 16) & 0xFF;
      green = (argb >> 8) & 0xFF;
      blue = (argb >> 0) & 0xFF;
      float ratio = 0.8f;
      int alpha = Math.min(0, Color.alpha(0xFFFFFFFF));
      alpha = Math.round(alpha * ratio);
      setBackgroundColor(Color.argb(alpha, red, green, blue));
    }
    setParallaxView(R.id.pictureRL);
  }


  /**
   * Set the View used for parallax control
   *
   * @param id int
   */
  public void setParallaxView(int id) {
    parallaxViewId = id;
  }

  /**
   * Set the ScrollChangedListener
   *
   * @param l Listener
   */
  public void setOnScrollChangedListener(ScrollViewParallaxAnim.ScrollChangedListener l) {
    scrollListener = l;
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    if ((parallaxView == null && parallaxViewId == -1) ) {
      return;
    }
    // The lookup searches this view's own hierarchy and runs only until a view is found.
    if (parallaxView == null) {
      parallaxView = findViewById(parallaxViewId);
    }
    if (parallaxView == null) {
      return;
    }

    // The translation grows linearly up to 200 px. Example: with a max scroll amount of 1000, t =
    // 500 gives 100. At or past the max, the last translation stays.
    if (t < getMaxScrollAmount()) {
      parallaxView.setTranslationY(0 + (t * 200f / getMaxScrollAmount()) * 1f);
    }

    // The field is copied to a local, so the null check and the call use the same listener.
    final ScrollViewParallaxAnim.ScrollChangedListener listener = scrollListener;
    if (listener != null) {
      listener.onScrolled(t);
    }
  }
}
