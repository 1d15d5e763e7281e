/*
 * Sets the app's icon font in both constructors, so glyph characters in the text show as icons.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

public class IconFontTextView extends AppCompatTextView {
  public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTypeface();
  }

  /**
   * Called from both constructors. Subclasses override it to swap in another icon font.
   */
  protected void initTypeface() {
    // Runs during construction, so an override executes before the subclass's own field
    // initializers.
    setTypeface(Typefaces.getMtripFont(getContext().getApplicationContext()));
  }

  public IconFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTypeface();
  }

}
