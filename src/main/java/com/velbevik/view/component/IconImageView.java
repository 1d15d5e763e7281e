package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

/**
 * Class for drawing an icon character on an ImageView.<br/>
 * The icon is colored according to the enabled/disabled state and drawn under the image.
 *
 */
public class IconImageView extends ImageViewWithCallBack {

  private int enabledColor;

  private int disabledColor;

  private String noImageIcon = "R";

  private boolean hasAlpha = true;

  protected Paint paint;

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   */
  public IconImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   * @param defStyle int
   */
  public IconImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Colors are read once here, so later theme or resource changes do not reach an existing view.
   * The text size of 50 is converted to pixels with the screen's display metrics.
   */
  protected final void init() {
    final Context context = getContext();
    enabledColor = ContextCompat.getColor(context, R.color.lightGreyColor);
    disabledColor = ContextCompat.getColor(context, R.color.lightGreyColor_pressed);
    DisplayMetrics dm = getResources().getDisplayMetrics();

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize((int) CommonUtils.toPixels(50, dm));
    paint.setTypeface(Typefaces.getMtripFont(context));
  }

  /**
   * Set whether the icon is drawn with alpha
   * @param hasAlpha boolean
   */
  public void setHasAlpha(boolean hasAlpha) {
    this.hasAlpha = hasAlpha;
  }

  /**
   * Set the icon text
   * @param noImageIcon String
   */
  public void setNoImageIcon(String noImageIcon) {
    this.noImageIcon = noImageIcon;
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
  }

  protected float paddingHack = 1f;

  /**
   * Set the padding hack value
   * @param paddingHack float
   */
  public void setPaddingHack(float paddingHack) {
    this.paddingHack = paddingHack;
  }

  /**
   * The icon is drawn before super.onDraw so the image paints over it. Any exception is reported
   * and swallowed, which also skips super.onDraw for that frame.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    try {
      String i = noImageIcon;
      if (!TextUtils2.isBlank(i)) {
        float textWidth = paint.measureText(i);
        // getWidth() / 2 is integer division. Example: width 101 and text width 40 give 50 - 20 =
        // 30. The y value is a baseline shifted by half of (descent + ascent) to center the glyph
        // vertically.
        float centerX = ((getWidth() / 2) - (textWidth / 2));
        float centerY = ((getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        paint.setColor(isEnabled() ? enabledColor : disabledColor);
        // setColor also sets alpha, so the alpha must be applied after it or it is lost.
        if (hasAlpha) {
          paint.setAlpha(50);
        }
        // Keeps an icon wider than the view starting at the left edge instead of at a negative x.
        if (centerX < 0) {
          centerX = 0;
        }
        if (centerY > getHeight()) {
          centerY = getHeight();
        }

        canvas.drawText(i, centerX, centerY, paint);
      }
      super.onDraw(canvas);
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
  }
}
