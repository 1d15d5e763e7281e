/*
 * Shows a fixed glyph in a custom typeface and rotates it about the view's center once
 * setNorthOrientation supplies an angle. Until then it draws nothing visible.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

public class CompassView extends AppCompatTextView {

	/**
	 * The value -500 marks that no angle has been received yet, and onDraw compares against it
	 * exactly.
	 */
	private double northAngle = -500;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupView();
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupView();
	}

	private void setupView () {
		setWillNotDraw(false);
		setText("Î");
		setTypeface(Typefaces.getMtripFont(getContext().getApplicationContext()));
	}

	public void setNorthOrientation(float rotation) {
		// The angle is negated so the glyph turns against the given rotation; a rotation of 30
		// becomes -30 degrees.
		northAngle = -rotation;
		setText("Î");
		setVisibility(VISIBLE);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (northAngle == -500) {
			// Alpha 0 makes this fill fully transparent, so the view shows nothing until an angle
			// arrives.
			canvas.drawARGB(0,255,255,255);
		} else {
			canvas.save();
			int width = (getMeasuredWidth() / 2);
			int height = (getMeasuredHeight() / 2);
			canvas.rotate((float) northAngle, width, height);
			super.onDraw(canvas);
			canvas.restore();
		}
	}

}
