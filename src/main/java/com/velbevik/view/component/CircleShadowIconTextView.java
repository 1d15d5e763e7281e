/*
 * A circle icon text view that runs the inherited typeface setup and then sets its background to
 * the dark grey shadow colour resource, giving the circle a shadow tint.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class CircleShadowIconTextView extends CircleIconTextView {
	public CircleShadowIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleShadowIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void initTypeface() {
		super.initTypeface();
		setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor_shadow));
	}
}
