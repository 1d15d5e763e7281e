package com.velbevik.ar.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.velbevik.ar.math.ArVector;

/**
 * A place on the augmented reality screen: its name above its map icon, its distance below.
 */
public final class ArPoiView extends ArPointItem {

	private final double latitude;
	private final double longitude;
	private final Bitmap icon;
	private final int poiId;

	public ArPoiView(String name, double latitude, double longitude, Bitmap icon, Typeface typeface, int poiId) {
		super(name, typeface);
		this.latitude = latitude;
		this.longitude = longitude;
		this.icon = icon;
		this.poiId = poiId;
		markerSize = icon != null ? Math.max(icon.getWidth(), icon.getHeight()) : 0;
	}

	/**
	 * Works out the distance and the offset from the user. The bearing is taken from magnetic
	 * north, as the sensors' rotation is.
	 */
	public void updateLocation(Location current) {
		float[] results = new float[2];
		Location.distanceBetween(current.getLatitude(), current.getLongitude(), latitude, longitude, results);
		distance = results[0];
		float declination = new GeomagneticField((float) current.getLatitude(), (float) current.getLongitude(),
				(float) current.getAltitude(), System.currentTimeMillis()).getDeclination();
		double bearing = Math.toRadians(results[1] - declination);
		offset = new ArVector((float) (distance * Math.sin(bearing)),
				(float) (distance * Math.cos(bearing)), 0f);
	}

	@Override
	protected void drawMarker(Canvas canvas, float x, float y) {
		if (icon != null) {
			canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
		}
	}
}
