/*
 * Toggle button whose construction-time styling is replaced: the base constructors call this final
 * applyStyle, which ignores the layout attributes and sets the typeface from
 * Typefaces.getMtripFont.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;

public class ToggleIconNoSquareButtonMtrip extends ToggleButtonBase
{
	@Override
	public final void applyStyle(AttributeSet attrs)
	{
		// Because the base applyStyle is not called, setAllCaps(false) is skipped too, and the
		// theme's all-caps setting stays in effect.
		setTypeface(Typefaces.getMtripFont(getContext().getApplicationContext()));
	}
	//----------------------------------------------------------------------------------------------
	public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	//----------------------------------------------------------------------------------------------
	public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	//----------------------------------------------------------------------------------------------
}
