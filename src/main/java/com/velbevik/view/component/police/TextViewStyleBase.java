/*
 * AppCompat text view whose static applyTextStyle reads a font name from layout attributes and
 * sets the typeface; the other styled widgets in this package call it from their constructors.
 * Here the constructors reach it through the overridable applyStyle, so a subclass overriding
 * applyStyle changes construction-time styling. Such an override runs before the subclass's own
 * field initializers.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.android.mtrip.res.TextStyleIds;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;

public class TextViewStyleBase extends AppCompatTextView
{
	public void applyStyle(AttributeSet attrs)
	{
		applyTextStyle(this, attrs);
	}
	//----------------------------------------------------------------------------------------------
	public TextViewStyleBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle(attrs);
	}
	//----------------------------------------------------------------------------------------------
	public TextViewStyleBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle(attrs);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		super.setText(text, type);
	}
	//----------------------------------------------------------------------------------------------
	public static void applyTextStyle(TextView view, AttributeSet attrs)
	{
		if(attrs != null)
		{
			Context context = view.getContext();

			// The position of the font inside TextStyleIds.attrs is given by
			// TextStyleIds.fontIndex. The array must be recycled afterwards.
			TypedArray a = context.obtainStyledAttributes(attrs, TextStyleIds.attrs, 0, 0);

			String text = a.getString(TextStyleIds.fontIndex);

			if(TextUtils2.isBlank(text) == false)
			{
				// The name "defaultBold", in any letter case, selects the platform's bold
				// sans-serif instead of loading a font. Every other non-blank name goes to
				// Typefaces.loadFont. Null attrs, as for views built in code, skip all of this.
				if("defaultBold".equalsIgnoreCase(text) == true)
					view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				else
					view.setTypeface(Typefaces.loadFont(text, context));
			}

			a.recycle();
		}
	}
	//----------------------------------------------------------------------------------------------
}
