/*
 * Row of dots that marks one dot at a time in the active colour, moving left to right and wrapping
 * around, to show ongoing work. The constructor queues a DotAnimationTicker, which advances
 * activeIndex every frameDelay milliseconds and redraws. stopAnimation removes the tick, turns off
 * the highlight and hides the view. Only the constructor starts the ticker, so a stopped view
 * stays still.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

import java.lang.ref.WeakReference;

public class DotProgressView extends View
{
	/**
	 * dotCount also sets the measured width and the wrap-around of activeIndex. A value of 0 draws
	 * nothing and leaves the index unchanged.
	 */
	private int dotCount = 3;
	private int activeColor, inactiveColor;
	private float dotDiameter, dotGap;

	private int activeIndex = 0;

	private Paint dotPaint;

	private boolean highlightActive = false;

	private int startOffset, frameDelay = 200;

	private DotAnimationTicker animator = new DotAnimationTicker(this);
	//----------------------------------------------------------------------------------------------
	public DotProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.activeColor = ContextCompat.getColor(getContext(), R.color.mainColor);
		this.inactiveColor = ContextCompat.getColor(getContext(), R.color.mainColor_pressed);

		// Both the diameter and the gap are 10 dp, truncated to whole pixels.
		this.dotDiameter = (int) CommonUtils.toPixels(10, getResources().getDisplayMetrics());
		this.dotGap = (int) CommonUtils.toPixels(10, getResources().getDisplayMetrics());

		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setStyle(Paint.Style.FILL);

		if(animator != null)
		{
			highlightActive = true;
			// Set to −1 so the first tick advances it to dot 0.
			activeIndex = -1;

			removeCallbacks(animator);

			// Posted rather than run directly, so the first step happens on the UI loop after
			// construction.
			post(animator);

			setVisibility(VISIBLE);
		}
	}
	//----------------------------------------------------------------------------------------------
	public DotProgressView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	//----------------------------------------------------------------------------------------------
	public final void stopAnimation()
	{
		if(animator == null)
			return;

		highlightActive = false;

		removeCallbacks(animator);

		invalidate();

		setVisibility(GONE);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(dotPaint == null)
			return;
		for(int x = 0; x < dotCount; x++)
		{
			// With 10 px dots and gaps and no padding or offset, the dot lefts are 5, 25 and 45,
			// and the centres are 10, 30 and 50.
			int left = (int) (getPaddingLeft() + startOffset + dotGap / 2 + x * (dotGap + dotDiameter));
			dotPaint.setColor(inactiveColor);
			canvas.drawCircle(left + dotDiameter / 2, getPaddingTop() + dotDiameter / 2, dotDiameter / 2, dotPaint);
		}
		if(highlightActive)
		{
			// The active dot is painted over the inactive row at the same position.
			int dotOffset = (int) (getPaddingLeft() + startOffset + dotGap / 2 + activeIndex * (dotGap + dotDiameter));
			dotPaint.setColor(activeColor);
			canvas.drawCircle(dotOffset + dotDiameter / 2, getPaddingTop() + dotDiameter / 2, dotDiameter / 2, dotPaint);
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int desiredHeight = getPaddingTop() + getPaddingBottom() + (int) (dotDiameter);
		final int desiredWidth = getPaddingLeft() + getPaddingRight() + (int) ((dotGap + dotDiameter) * dotCount);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// This replaces the size super computed and ignores the parent's specs. For example, three
		// 10 px dots with 10 px gaps give 60 × 10 plus padding.
		setMeasuredDimension(desiredWidth, desiredHeight);
	}
	//----------------------------------------------------------------------------------------------
	static final class DotAnimationTicker implements Runnable
	{
		/**
		 * Held weakly so the pending tick does not keep the view alive.
		 */
		private WeakReference<DotProgressView> viewRef;
		//----------------------------------------------------------------------------------------------
		private DotAnimationTicker(DotProgressView view)
		{
			viewRef = new WeakReference<>(view);
		}
		//----------------------------------------------------------------------------------------------
		@Override
		public final void run()
		{
			DotProgressView view = viewRef.get();
			if(view == null)
				return;

			view.removeCallbacks(this);

			// With 3 dots the index cycles 0, 1, 2, 0. The guard avoids a modulo by zero when
			// dotCount is 0.
			if(view.dotCount != 0)
				view.activeIndex = (view.activeIndex + 1) % view.dotCount;

			view.invalidate();
			// The ticker reposts itself every frameDelay, 200 ms by default, so a full pass over 3
			// dots takes 600 ms.
			view.postDelayed(this, view.frameDelay);
		}
	}
}
