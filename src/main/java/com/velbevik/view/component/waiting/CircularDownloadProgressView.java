/*
 * Square, round progress view that paints a filled disc, a thin outline ring, a thicker progress
 * arc and optional centre and lower texts, with the geometry recomputed in onDraw from shared
 * fields. setProgressValue turns a percentage into a sweep angle drawn clockwise from the top.
 * startAnimation posts a CircleAnimationTicker that keeps moving the arc's start angle, drawing a
 * spinning 45° segment until setProgressValue or reset clears the animating flag. Touch events
 * recolour the paints while pressed and are not consumed. reset stops any animation and clears the
 * progress and texts.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

import java.lang.ref.WeakReference;

public class CircularDownloadProgressView extends View implements View.OnTouchListener
{
	/**
	 * configurePaints overwrites edgeInset and strokeWidth with 1 dp in pixels. The progress arc
	 * is drawn at four times strokeWidth.
	 */
	private int edgeInset = 1, strokeWidth, pressedColor;

	private int mainColor;

	/**
	 * The value is in degrees. Determinate drawing uses it as the arc length from the top, and
	 * animation uses it as the arc's start angle.
	 */
	private int sweepAngle;

	/**
	 * Changes to these public fields appear only on the next redraw.
	 */
	public String centerText;
	private String subText;

	private boolean animating = false;

	public boolean centerTextBold = false, indeterminate = false;

	private RectF arcBounds = new RectF();

	public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Created once in initialize and reused. Every path that posts it removes it first, so at most
	 * one tick is queued.
	 */
	private Runnable animationTask;
	//----------------------------------------------------------------------------------------------
	public CircularDownloadProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	//----------------------------------------------------------------------------------------------
	public CircularDownloadProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	//----------------------------------------------------------------------------------------------
	private void initialize()
	{
		mainColor = Color.WHITE;
		// This colour is used for the text, ring and arc while a finger is down.
		pressedColor = ContextCompat.getColor(getContext(), R.color.light_light_gray_pressed);

		sweepAngle = 0;
		subText = "";

		configurePaints();

		// onTouch returns false, so the view's own touch handling still runs after recolouring.
		setOnTouchListener(this);

		animationTask = new CircleAnimationTicker(this);
	}
	//----------------------------------------------------------------------------------------------
	private void configurePaints()
	{
		edgeInset = (int) CommonUtils.toPixels(1, getResources().getDisplayMetrics());
		strokeWidth = (int) CommonUtils.toPixels(1, getResources().getDisplayMetrics());

		fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.shadow_light_light3));
		fillPaint.setStyle(Style.FILL);

		subTextPaint.setColor(Color.WHITE);

		int[] sizes = new int[] {
			android.R.attr.textSize
		};

		TypedArray a = getContext().obtainStyledAttributes(android.R.style.TextAppearance_Small, sizes);
		// The small size is halved with integer division. If the appearance lacks a size, 10 px is
		// used, giving 5.
		subTextPaint.setTextSize(a.getDimensionPixelSize(0, 10) / 2);
		a.recycle();

		a = getContext().obtainStyledAttributes(android.R.style.TextAppearance_Large, sizes);
		// The fallback is 15 px when the appearance has no size.
		textPaint.setTextSize(a.getDimensionPixelSize(0, 15));
		a.recycle();

		textPaint.setColor(Color.WHITE);

		textPaint.setTypeface(Typefaces.getMtripFont(this.getContext().getApplicationContext()));

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);

		progressPaint.setStyle(Style.STROKE);
		// With a 3 px ring stroke, the arc is 12 px wide.
		progressPaint.setStrokeWidth(strokeWidth * 4);
		progressPaint.setColor(mainColor);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		int usableWidth = getWidth();
		int usableHeight = getHeight();

		// onDraw resets these bounds on every pass, so this rectangle only stands until the first
		// draw.
		arcBounds = new RectF(strokeWidth, strokeWidth, usableWidth, usableHeight);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float width = getMeasuredWidth();
		float height = getMeasuredWidth();
		float circleWidth = Math.min(width, height);

		float radius = circleWidth / 2;

		// The circle fits the smaller side, and the bounds are pulled in by strokeWidth on each
		// side so the ring is not clipped at the view edge.
		arcBounds.set(width / 2 - radius + strokeWidth, height / 2 - radius + strokeWidth, width / 2 + radius - strokeWidth, height / 2 + radius - strokeWidth);

		// The disc radius is the smaller centre coordinate minus edgeInset; for example, a centre
		// of (50, 50) with edgeInset 2 gives 48, keeping the fill just inside the ring.
		canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), Math.min(arcBounds.centerX(), arcBounds.centerY()) - edgeInset, fillPaint);

		canvas.drawArc(arcBounds, 0, 360, false, ringPaint);

		// in indeterminate mode the arc is only drawn for a partial sweep
		if(indeterminate == false || (sweepAngle > 0 && sweepAngle < 360))
		{
			if(animating)
			{
				// A stroke is centred on its path, so pulling the bounds in by half the stroke
				// width keeps the thick arc inside the ring. For example, a 12 px stroke moves
				// each side in by 6.
				float adjustmnet = progressPaint.getStrokeWidth() / 2;
				arcBounds.right -= adjustmnet;
				arcBounds.left += adjustmnet;
				arcBounds.top += adjustmnet;
				arcBounds.bottom -= adjustmnet;

				// Draws a fixed 45° segment starting at sweepAngle; as the ticker raises
				// sweepAngle, the segment travels around the circle.
				canvas.drawArc(arcBounds, sweepAngle, 45, false, progressPaint);
			}
			else
			{
				float adjustmnet = progressPaint.getStrokeWidth() / 2;
				arcBounds.right -= adjustmnet;
				arcBounds.left += adjustmnet;
				arcBounds.top += adjustmnet;
				arcBounds.bottom -= adjustmnet;

				// Canvas angles run clockwise from three o'clock, so 270 starts the arc at the
				// top. A sweepAngle of 180 fills the right half.
				canvas.drawArc(arcBounds, 270, sweepAngle, false, progressPaint);
			}
		}

		if(TextUtils.isEmpty(centerText) == false)
		{
			// The typeface is reset on every draw according to centerTextBold.
			if(centerTextBold)
				textPaint.setTypeface(Typefaces.loadStyledFont(R.style.Subhead, getContext()));
			else
				textPaint.setTypeface(Typefaces.getMtripFont(this.getContext()));

			float x = width / 2 - textPaint.measureText(centerText) / 2;
			// ascent is negative, so this baseline centres the glyphs vertically. For example,
			// ascent −30 and descent 8 give y = height/2 + 11.
			float y = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;

			// The clamps keep very wide text starting at the left edge and the baseline from going
			// below the view.
			if(x < 0)
				x = 0;

			if(y > height)
				y = height;

			canvas.drawText(centerText, x, y, textPaint);
		}

		// While animating, only the disc, ring, arc and centre text are drawn.
		if(animating)
			return;

		if(TextUtils.isEmpty(subText) == false)
		{
			float subWidth = subTextPaint.measureText(subText);
			float left = getWidth() / 2 - subWidth / 2;

			// Uses the same vertical centring shifted down by a third of the height, for example
			// 30 px lower in a 90 px view.
			float top = getHeight() / 2 - (subTextPaint.descent() + subTextPaint.ascent()) / 2 + getHeight() / 3;

			if(left < 0)
				left = 0;

			if(top > getHeight())
				top = getHeight();

			canvas.drawText(subText, left, top, subTextPaint);
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setBackgroundColor(int color)
	{
		// fillPaint is set by a field initializer, which runs only after the View constructor, so
		// a call during that constructor finds it null and sets the real background. Otherwise the
		// colour goes to the disc, not the view background.
		if(fillPaint != null)
			fillPaint.setColor(color);
		else
			super.setBackgroundColor(color);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Squares the view to its larger measured side.
		int ln = Math.max(getMeasuredHeight(), getMeasuredWidth());
		setMeasuredDimension(ln, ln);
	}
	//----------------------------------------------------------------------------------------------
	public void setProgressValue(int progress)
	{
		centerTextBold = false;

		// A running animation is stopped first and its tick unscheduled, so the ticker cannot
		// overwrite the sweep set below.
		if(animating == true)
		{
			centerTextBold = animating = false;

			if(animationTask != null)
				removeCallbacks(animationTask);

			sweepAngle = 0;

			centerText = "T";

			invalidate();
		}

		// The value is clamped to 5–100 first, so progress 0 still shows an 18° arc and 150 shows
		// a full circle.
		sweepAngle = toAngle(clampProgress(progress));

		// In indeterminate mode, a clamped sweep of 360 (progress 100 or more) makes onDraw skip
		// the arc.
		if(indeterminate)
			centerText = "h";
		else
			centerText = "T";

		postInvalidate();
	}
	//----------------------------------------------------------------------------------------------
	private static int clampProgress(int progress)
	{
		// For example, −3 gives 5, 42 stays 42, and 250 gives 100.
		return progress < 5 ? 5 : (progress > 100 ? 100 : progress);
	}
	//----------------------------------------------------------------------------------------------
	private static int toAngle(int progress)
	{
		// Multiplies before dividing so truncation happens once: 33 gives 11880 / 100 = 118.
		return 360 * progress / 100;
	}
	//----------------------------------------------------------------------------------------------
	public void setMainColor(int color)
	{
		mainColor = color;
		// mainColor is kept so onTouch can restore the arc colour after a press.
		progressPaint.setColor(color);
	}
	//----------------------------------------------------------------------------------------------
	public void setText(final String text)
	{
		centerTextBold = false;

		// Only the lower text changes; the centre text stays as it was, and the lower text is not
		// drawn while animating.
		this.subText = text;
		postInvalidate();
	}
	//----------------------------------------------------------------------------------------------
	public final void reset()
	{
		centerTextBold = false;

		animating = false;

		if(animationTask != null)
			removeCallbacks(animationTask);

		sweepAngle = 0;
		centerText = "Ê";
		subText = "";

		// This also turns indeterminate mode off, which setProgressValue leaves as it is.
		indeterminate = false;

		postInvalidate();
	}
	//----------------------------------------------------------------------------------------------
	public final void startAnimation()
	{
		// A second call while running would otherwise reset the texts and re-queue the ticker.
		if(animating == true)
			return;

		centerTextBold = false;

		animating = true;

		centerText = "Ê";
		subText = "";

		if(animationTask != null)
		{
			removeCallbacks(animationTask);
			post(animationTask);
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Up and cancel set the text and ring paints to white and the progress paint back to the
		// main colour. Move leaves the pressed colours in place.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(textPaint != null)
				textPaint.setColor(pressedColor);
			if(ringPaint != null)
				ringPaint.setColor(pressedColor);
			if(progressPaint != null)
				progressPaint.setColor(pressedColor);
		}
		else if(event.getAction() != MotionEvent.ACTION_MOVE)
		{
			if(textPaint != null)
				textPaint.setColor(Color.WHITE);
			if(ringPaint != null)
				ringPaint.setColor(Color.WHITE);
			if(progressPaint != null)
				progressPaint.setColor(mainColor);
		}

		postInvalidate();

		return false;
	}
	//----------------------------------------------------------------------------------------------
	static final class CircleAnimationTicker implements Runnable
	{
		/**
		 * Held weakly so the queued ticker does not keep the view from being collected.
		 */
		private final WeakReference<CircularDownloadProgressView> viewRef;

		/**
		 * The frame ramps from 1 to 100, then restarts at 0. After clamping, frames 0–5 all give
		 * 18° and frame 100 gives 360°, so one turn takes about 101 ticks.
		 */
		private int frame = 1;
		//----------------------------------------------------------------------------------------------
		protected CircleAnimationTicker(CircularDownloadProgressView view)
		{
			viewRef = new WeakReference<>(view);
		}
		//----------------------------------------------------------------------------------------------
		@Override
		public final void run()
		{
			CircularDownloadProgressView view = viewRef.get();

			if(view == null)
				return;

			// Clears any duplicate tick before rescheduling. Returning below when animating is
			// false ends the loop because no new post is made.
			view.removeCallbacks(this);

			if(view.animating == false)
				return;

			if(frame > 100)
				frame = 0;

			view.sweepAngle = toAngle(clampProgress(frame++));

			// Outside indeterminate mode, each tick rewrites the centre text, so the value set by
			// startAnimation lasts only until the first tick.
			if(view.indeterminate == false)
				view.centerText = "T";

			view.postInvalidate();

			// Ticks are about 5 ms apart, so a revolution takes roughly half a second or more.
			view.postDelayed(this, 5);
		}
	}
}
