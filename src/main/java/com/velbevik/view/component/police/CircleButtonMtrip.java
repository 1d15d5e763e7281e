/*
 * Styled text view based on TextViewStyleBase that measures itself as a square whose side is the
 * larger of its normally measured width and height.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

public class CircleButtonMtrip extends TextViewStyleBase
{
	public CircleButtonMtrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	//----------------------------------------------------------------------------------------------
	public CircleButtonMtrip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For example, a measured 120×80 view becomes 120×120. The measure specs are not consulted
		// again, so the square can exceed the parent's limit.
		int side = Math.max(getMeasuredHeight(), getMeasuredWidth());

		setMeasuredDimension(side, side);

		setText(getText());
	}
	//----------------------------------------------------------------------------------------------
}
