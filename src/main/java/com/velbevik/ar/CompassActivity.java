/*
 * Combines the accelerometer and magnetometer readings into a device-to-world rotation, remaps it
 * to the screen's current axes, transposes it and stores the result in ArPoiManager for the
 * drawing code, while location fixes keep currentLocation up to date. Sensor and location
 * listeners are registered in onResume and removed in onPause, so readings arrive only while the
 * screen is in front. initGeneratedState calls initialize before setupContent, so a subclass's
 * setupContent can rely on sensorManager being set.
 */
package com.velbevik.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Surface;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.view.BaseLocationActivity;

/**
 * Base of the augmented reality screen: follows the accelerometer and the magnetic sensor and
 * hands ArPoiManager the rotation from world (east, north, up) to screen coordinates, and follows
 * the user's location. Sets itself up with initialize, then setupContent.
 */
public abstract class CompassActivity extends BaseLocationActivity implements SensorEventListener {

	protected Location currentLocation;
	/** Set while the magnetic sensor reports its readings as unreliable. */
	protected boolean calibrationRequired;

	private SensorManager sensorManager;
	/**
	 * Last reading of each sensor; the has flags stay false until the first reading of each
	 * arrives, so no rotation is computed before both are known.
	 */
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private boolean hasGravity;
	private boolean hasGeomagnetic;
	private final float[] deviceToWorld = new float[9];
	private final float[] screenToWorld = new float[9];

	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			// Results after the activity starts finishing, or without a last location, are
			// ignored.
			if (!isFinishing() && locationResult.getLastLocation() != null) {
				onLocationChanged(-1, 0, locationResult.getLastLocation());
			}
		}
	};

	@Override
	protected void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		initialize(savedInstanceState);
		setupContent(savedInstanceState);
	}

	public void initialize(Bundle savedInstanceState) {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	public void setupContent(Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stays null if initialize was not run; a missing sensor is skipped, and without a
		// magnetometer the rotation is never updated.
		if (sensorManager != null) {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			if (magnetometer != null) {
				sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		LocationUtils.requestLocationWithSettings(false, locationCallback, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		LocationUtils.removeLocationUpdates(locationCallback, this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, gravity, 0, 3);
				hasGravity = true;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, geomagnetic, 0, 3);
				hasGeomagnetic = true;
				// Refreshed with every magnetic reading, so it clears once the sensor reports
				// better accuracy.
				calibrationRequired = event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
				break;
			default:
				return;
		}
		// getRotationMatrix can fail, for example in free fall; the previous rotation then stays
		// in ArPoiManager.
		if (!hasGravity || !hasGeomagnetic
				|| !SensorManager.getRotationMatrix(deviceToWorld, null, gravity, geomagnetic)) {
			return;
		}
		// Screen axes instead of the device's, as the screen is turned.
		int axisX = SensorManager.AXIS_X;
		int axisY = SensorManager.AXIS_Y;
		// For ROTATION_90, screen X follows device Y and screen Y follows device minus X.
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				axisX = SensorManager.AXIS_Y;
				axisY = SensorManager.AXIS_MINUS_X;
				break;
			case Surface.ROTATION_180:
				axisX = SensorManager.AXIS_MINUS_X;
				axisY = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_270:
				axisX = SensorManager.AXIS_MINUS_Y;
				axisY = SensorManager.AXIS_X;
				break;
			default:
				break;
		}
		SensorManager.remapCoordinateSystem(deviceToWorld, axisX, axisY, screenToWorld);
		// The inverse of a rotation is its transpose: world to screen.
		float[] worldToScreen = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Entry (row 0, col 1) takes entry (row 1, col 0) of screenToWorld.
				worldToScreen[row * 3 + col] = screenToWorld[col * 3 + row];
			}
		}
		ArPoiManager.setRotation(worldToScreen);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(int index, int state, Location location) {
		if (location != null) {
			currentLocation = location;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager = null;
	}

	/** Back leads to the guide, which opening this screen finished. */
	@Override
	public void exitFlow() {
		openGuide();
	}

	public abstract void openGuide();
}
