/*
 * AppCompat radio button whose font is read from its layout attributes through
 * TextViewStyleBase.applyTextStyle right after the parent constructor runs. Unlike the buttons, it
 * leaves the all-caps setting alone.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonStyle extends AppCompatRadioButton
{
	public RadioButtonStyle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TextViewStyleBase.applyTextStyle(this, attrs);
	}
	//----------------------------------------------------------------------------------------------
	public RadioButtonStyle(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TextViewStyleBase.applyTextStyle(this, attrs);
	}
	//----------------------------------------------------------------------------------------------
}
