package com.velbevik.ar.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.velbevik.ar.camera.ArCamera;
import com.velbevik.ar.math.ArVector;
import com.velbevik.poi.Poi;

/**
 * A point of the augmented reality screen: its offset from the user in metres (x east, y north,
 * z up), its place in camera and screen coordinates that AugmentedLayout works out each frame, and
 * the marker and the two labels drawn there.
 */
public abstract class ArPointItem {

	/** The camera all points are projected with; AugmentedLayout creates it on its first pass. */
	public static ArCamera camera;
	public static final ArVector origin = new ArVector(0f, 0f, 0f);

	public final ArVector location = new ArVector();
	public ArVector offset;
	public final ArVector projection = new ArVector();
	public final ArVector screenLocation = new ArVector();
	public final float[] screenCoords = new float[3];

	public Label upperLabel;
	public Label lowerLabel;

	public Poi poi;
	/** Distance from the user in metres. */
	public double distance;
	public boolean visible;
	public boolean onScreen;

	/** Width and height of the marker drawn at the point. */
	protected float markerSize;

	protected ArPointItem(String name, Typeface typeface) {
		upperLabel = new Label(name, typeface);
		lowerLabel = new Label("", typeface);
	}

	/** Screen location of the marker. */
	public ArVector getMarkerLocation() {
		return screenLocation;
	}

	/** Refreshes the distance label; a point shows once its offset from the user is known. */
	public void update() {
		visible = offset != null;
		lowerLabel.setText(distance < 1000 ? Math.round(distance) + " m"
				: String.format("%.1f km", distance / 1000));
	}

	public void draw(Canvas canvas) {
		float x = screenLocation.x;
		float y = screenLocation.y;
		drawMarker(canvas, x, y);
		upperLabel.draw(canvas, x, y - markerSize / 2 - upperLabel.height / 2);
		lowerLabel.draw(canvas, x, y + markerSize / 2 + lowerLabel.height / 2);
	}

	protected abstract void drawMarker(Canvas canvas, float x, float y);

	/** Whether the screen position falls on the marker or its labels. */
	public boolean isTouched(float x, float y) {
		float halfWidth = Math.max(markerSize, Math.max(upperLabel.width, lowerLabel.width)) / 2;
		float top = screenLocation.y - markerSize / 2 - upperLabel.height;
		float bottom = screenLocation.y + markerSize / 2 + lowerLabel.height;
		return x >= screenLocation.x - halfWidth && x <= screenLocation.x + halfWidth
				&& y >= top && y <= bottom;
	}

	/** A line of text on a dark backdrop, drawn centred on a point. */
	public static final class Label {
		private static final float padding = 6f;

		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint backPaint = new Paint();
		private String text;
		public float width;
		public float height;

		public Label(String text, Typeface typeface) {
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(typeface);
			textPaint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
			backPaint.setColor(Color.argb(160, 0, 0, 0));
			setText(text);
		}

		public void setText(String text) {
			this.text = text == null ? "" : text;
			width = textPaint.measureText(this.text) + 2 * padding;
			height = textPaint.getFontSpacing() + 2 * padding;
		}

		public void draw(Canvas canvas, float x, float y) {
			if (text.length() == 0) {
				return;
			}
			canvas.drawRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, backPaint);
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			canvas.drawText(text, x - width / 2 + padding, y - (metrics.ascent + metrics.descent) / 2, textPaint);
		}
	}
}
