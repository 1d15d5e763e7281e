/*
 * A plain AppCompatTextView that sets the expenses font in both constructors, with no other
 * behaviour.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

/**
 * Text view using the expenses font.
 */
public class IconExpenseTextView extends AppCompatTextView {
	public IconExpenseTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IconExpenseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The font is loaded with the application context rather than the view's context.
		setTypeface(Typefaces.getExpensesFont(getContext().getApplicationContext()));
	}
}
