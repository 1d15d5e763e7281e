/*
 * AppCompat button that takes its font from layout attributes through the shared
 * TextViewStyleBase.applyTextStyle routine and then turns off all-caps, so labels appear with the
 * casing they were given. Both constructors apply this after the parent constructor finishes.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonBaseStyle extends AppCompatButton
{
	private void applyStyle(AttributeSet attrs)
	{
		TextViewStyleBase.applyTextStyle(this, attrs);
		// This runs after the parent constructor has processed textAllCaps from the theme or
		// layout, so it overrides that setting.
		setAllCaps(false);
	}
	//----------------------------------------------------------------------------------------------
	public ButtonBaseStyle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle(attrs);
	}
	//----------------------------------------------------------------------------------------------
	public ButtonBaseStyle(Context context, AttributeSet attrs, int defStyle)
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
}
