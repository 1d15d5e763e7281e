package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;

public class IconSocketTextView extends IconFontTextView {
  public IconSocketTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public IconSocketTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Called from the IconFontTextView constructors, so it runs before this subclass's own fields are
   * initialized.
   */
  @Override
  protected final void initTypeface() {
    setTypeface(Typefaces.getSocketsFont(getContext().getApplicationContext()));
  }
}
