/*
 * Styled text view that upper-cases every text it is given before display, using the device's
 * default locale. The TextView constructor sets layout text through this same setText method, so
 * text from XML is upper-cased as well.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;

import java.util.Locale;

public class TextViewStyleBaseUpper extends TextViewStyleBase
{
	public TextViewStyleBaseUpper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	//----------------------------------------------------------------------------------------------
	public TextViewStyleBaseUpper(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		// Casing depends on the locale; for example, "i" becomes a dotted capital İ under a
		// Turkish locale. The value passed on is a String.
		super.setText(TextUtils2.toStringOrEmpty((Object) text).toUpperCase(Locale.getDefault()), type);
	}
	//----------------------------------------------------------------------------------------------
}
