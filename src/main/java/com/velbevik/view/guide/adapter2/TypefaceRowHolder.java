/*
 * BaseRowHolder variant that swaps the icon font for the subjects font after the base constructor
 * has set the default font. Binding and click handling are unchanged.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnRemoveListener;

public final class TypefaceRowHolder extends BaseRowHolder {

	public TypefaceRowHolder(View parentView, OnRemoveListener onRemoveListener) {
		super(parentView, onRemoveListener);
		iconView.setTypeface(Typefaces.getMtripSubjectsFont(parentView.getContext()));
	}

}
