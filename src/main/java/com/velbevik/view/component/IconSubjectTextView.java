package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;

/**
 * Class for managing the icons of subjects<br />
 * 
 *
 */
public class IconSubjectTextView extends IconFontTextView {

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   */
  public IconSubjectTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   */
  public IconSubjectTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Only in the layout editor, empty text is replaced by a fixed glyph so the preview shows an
   * icon. At runtime the text passes through unchanged.
   */
  @Override
  public void setText(CharSequence txt, TextView.BufferType type) {
    if (isInEditMode() && TextUtils2.isEmpty(txt)) {
      super.setText("\u1027", type);
    } else {
      super.setText(txt, type);
    }
  }

  /**
   * Runs from the superclass constructor. It uses the application context to load the font.
   */
  @Override
  protected final void initTypeface() {
    setTypeface(Typefaces.getMtripSubjectsFont(getContext().getApplicationContext()));
  }
}
