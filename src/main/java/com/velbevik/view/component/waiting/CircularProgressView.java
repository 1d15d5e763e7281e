/*
 * View that draws an IndeterminateDrawable in the main colour over its whole area, starting the
 * drawable when visibility becomes VISIBLE and stopping it otherwise. The drawable uses this view
 * as its callback, and verifyDrawable accepts it, so its invalidations and scheduled frames redraw
 * this view.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class CircularProgressView extends View
{
	private final IndeterminateDrawable indicator;

	public CircularProgressView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	//----------------------------------------------------------------------------------------------
	public CircularProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		indicator = new IndeterminateDrawable(ContextCompat.getColor(getContext(), R.color.mainColor));

		// View passes a drawable's invalidate and scheduling requests on only when verifyDrawable
		// below returns true for that drawable.
		indicator.setCallback(this);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		// Any other visibility, INVISIBLE or GONE, stops it.
		if(visibility == VISIBLE)
			indicator.start();
		else
			indicator.stop();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The drawable always fills the full view size.
		indicator.setBounds(0, 0, w, h);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// Drawn after super.draw, so it sits on top of the background and any content.
		indicator.draw(canvas);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		return who == indicator || super.verifyDrawable(who);
	}
}
