/*
 * Material text-input field that, when created from XML, reads a font name from its layout
 * attributes and switches its typeface to the font loaded under that name. Otherwise it keeps the
 * inherited typeface. Both constructors run the lookup after the parent constructor has applied
 * the standard attributes.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;

public class BaseEditText extends TextInputEditText
{
	private void applyFont(AttributeSet attrs)
	{
		if(attrs != null)
		{
			// Only index 0 of this styleable is read. The array must be recycled once read, as
			// below, because obtained TypedArrays are pooled.
			TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceAttributes.Styleable.attrIds151, 0, 0);

			String font = a.getString(0);

			// A blank or absent font name leaves the typeface set by the parent constructor
			// untouched.
			if(TextUtils2.isBlank(font) == false)
				setTypeface(Typefaces.loadFont(font, getContext()));

			a.recycle();
		}
	}
	//----------------------------------------------------------------------------------------------
	public BaseEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyFont(attrs);
	}
	//----------------------------------------------------------------------------------------------
	public BaseEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyFont(attrs);
	}
	//----------------------------------------------------------------------------------------------
}
