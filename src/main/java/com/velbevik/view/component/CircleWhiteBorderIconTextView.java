/*
 * Draws a stroked circle behind an icon text view. initTypeface builds the border paint from
 * getBorderColor, and onDraw paints the circle before the inherited text. setBackgroundColor is
 * overridden to always pass transparent, so the background colour requested in initTypeface has no
 * visible effect behind the circle.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class CircleWhiteBorderIconTextView extends IconTextView {
	private Paint borderPaint;

	public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void initTypeface() {
		super.initTypeface();
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(getBorderColor());
		borderPaint.setStyle(Paint.Style.STROKE);
		setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg));
	}

	@Override
	public void setBackgroundColor(int color) {
		// The requested colour is ignored on purpose; any caller, including initTypeface, gets a
		// transparent background.
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centreX = getMeasuredWidth() / 2;
		int centreY = getMeasuredHeight() / 2;
		// Radius is the smaller half-dimension so the circle fits the view, for example a 100 by
		// 60 view gives centre 50,30 and radius 30.
		canvas.drawCircle(centreX, centreY, Math.min(centreX, centreY), borderPaint);
		// we need to draw the text on top so the border is under the text
		super.onDraw(canvas);
	}

	/**
	 * Subclasses override this to change the stroke colour; it is read once, when initTypeface
	 * builds the paint.
	 */
	protected int getBorderColor() {
		return Color.WHITE;
	}
}
