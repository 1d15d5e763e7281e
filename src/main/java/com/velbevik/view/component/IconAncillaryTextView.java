/*
 * An IconFontTextView that loads the ancillaries font instead of the inherited typeface.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;

/**
 * {@link IconFontTextView} using the ancillaries font.
 */
public class IconAncillaryTextView extends IconFontTextView {
	public IconAncillaryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IconAncillaryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void initTypeface() {
		// super is not called, so only this font is applied; it is loaded with the application
		// context.
		setTypeface(Typefaces.getAncillariesFont(getContext().getApplicationContext()));
	}
}
