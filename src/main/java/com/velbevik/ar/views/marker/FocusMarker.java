/*
 * Draws a yellow stroked circle of fixed radius around a point that setPosition moves.
 */
package com.velbevik.ar.views.marker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The ring drawn around the selected point of the augmented reality screen.
 */
public final class FocusMarker {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Radius and stroke width scale with screen density, e.g. a 96 pixel radius at density 3.
	 */
	private final float radius = 32 * Resources.getSystem().getDisplayMetrics().density;
	private float x;
	private float y;

	public FocusMarker(float x, float y) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * Resources.getSystem().getDisplayMetrics().density);
		paint.setColor(Color.YELLOW);
		setPosition(x, y);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Canvas canvas) {
		canvas.drawCircle(x, y, radius, paint);
	}
}
