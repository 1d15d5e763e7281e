/*
 * AppCompat toggle button that, in both constructors, applies the attribute-driven font via
 * TextViewStyleBase.applyTextStyle and disables all-caps. applyStyle is public and overridable, so
 * a subclass can replace this construction-time styling entirely.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatToggleButton;

public class ToggleButtonBase extends AppCompatToggleButton
{
	public void applyStyle(AttributeSet attrs)
	{
		TextViewStyleBase.applyTextStyle(this, attrs);
		// This comes after the parent constructor, so it wins over textAllCaps from the theme or
		// layout.
		setAllCaps(false);
	}
	//----------------------------------------------------------------------------------------------
	public ToggleButtonBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle(attrs);
	}
	//----------------------------------------------------------------------------------------------
	public ToggleButtonBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle(attrs);
	}
	//----------------------------------------------------------------------------------------------
}
