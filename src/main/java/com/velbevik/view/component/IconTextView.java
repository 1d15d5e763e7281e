/*
 * Gives a text view the icon typeface as soon as it is built: both constructors call
 * initAttributes, which calls initTypeface with the application context.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

public class IconTextView extends AppCompatTextView {
  public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(attrs);
  }

  /**
   * Runs inside the constructors, so an override of this or of initTypeface executes before any
   * subclass field initializers have run.
   */
  protected void initAttributes(AttributeSet attrs) {
    initTypeface();
  }

  protected void initTypeface() {
    setTypeface(Typefaces.getMtripFont(getContext().getApplicationContext()));
  }

  public IconTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

}
