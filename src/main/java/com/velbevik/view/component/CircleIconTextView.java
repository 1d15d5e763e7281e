package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * Icon text view drawn on a filled circle. The background colour fills the circle; the view's own
 * background stays transparent.
 */
public class CircleIconTextView extends IconTextView {

	private Paint fillPaint;

	public CircleIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initTypeface() {
		super.initTypeface();
		// fillPaint must exist before the setBackgroundColor calls below, which write into it.
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		if (!isInEditMode()) {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg));
		} else {
			setBackgroundColor(Color.RED);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		fillPaint.setColor(color);
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centreX = getMeasuredWidth() / 2;
		int centreY = getMeasuredHeight() / 2;
		// Radius is half the shorter side, drawn before super so the text sits on top.
		canvas.drawCircle(centreX, centreY, Math.min(centreX, centreY), fillPaint);
		super.onDraw(canvas);
	}
}
