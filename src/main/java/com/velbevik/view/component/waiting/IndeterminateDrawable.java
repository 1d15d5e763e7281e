/*
 * The animator runs the angle from 0 to 360 and back to 0 again forever, and each update stores
 * the angle and invalidates, so draw paints a 90-degree arc starting at the latest angle.
 * onBoundsChange sets the stroke width and the arc rectangle that draw reads, so until bounds are
 * set the arc rectangle stays empty. start and stop only drive the animator, while alpha and the
 * colour filter go to the one shared paint.
 */
package com.velbevik.view.component.waiting;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A quarter arc turning around the centre of the bounds, in one colour, while started.
 */
public class IndeterminateDrawable extends Drawable implements Animatable
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	/**
	 * Its value is the start angle of the arc, in degrees clockwise from the three o'clock
	 * direction, as drawArc measures it.
	 */
	private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
	private float angle;

	public IndeterminateDrawable(int color)
	{
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// One full turn takes 1000 ms, and with infinite repeats and a linear interpolator the arc
		// turns at a constant 360 degrees per second.
		rotation.setDuration(1000);
		rotation.setRepeatCount(ValueAnimator.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				angle = (Float) animation.getAnimatedValue();
				// Redraws go through the drawable's callback, so the arc only moves while a view
				// hosts it.
				invalidateSelf();
			}
		});
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		// A centred circle on the shorter side; the stroke is a tenth of it and stays inside.
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		// Example: bounds of 100x60 give radius 30 and stroke 6.
		float stroke = radius / 5f;
		paint.setStrokeWidth(stroke);
		arcBounds.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
				bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
		// The stroke is centred on the path, so insetting by half the stroke keeps it inside the
		// square; the 60x60 square from the example becomes a 54x54 path rectangle.
		arcBounds.inset(stroke / 2, stroke / 2);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas)
	{
		// With useCenter false only the curved stroke is drawn, with no lines to the centre.
		canvas.drawArc(arcBounds, angle, 90, false, paint);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void start()
	{
		// The guard keeps a second start call from restarting the turn at angle 0.
		if (!rotation.isStarted())
			rotation.start();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void stop()
	{
		// After cancel the angle keeps its last value, so a later redraw shows the arc frozen
		// where it stopped.
		rotation.cancel();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean isRunning()
	{
		return rotation.isRunning();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
