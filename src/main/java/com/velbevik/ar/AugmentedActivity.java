/*
 * Base screen for the augmented camera view. initialize shows a fullscreen layout with a camera
 * surface, a drawing overlay and a distance SeekBar, and wires the touch and seek listeners.
 * Magnetometer and accelerometer updates trigger a redraw of the overlay. Touches are tested
 * against the points from ArPoiManager. Subclasses react through the empty hooks onMarkerSelected,
 * clearSelection and updateDistance, and onDestroy releases the camera.
 */
package com.velbevik.ar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.velbevik.ar.camera.CameraSurfaceView;
import com.velbevik.ar.views.ArPointItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.tahiti.R;

public abstract class AugmentedActivity extends CompassActivity
		implements View.OnTouchListener {

	protected CameraSurfaceView cameraView = null;
	protected SeekBar distanceBar = null;

	protected AugmentedLayout augmentedLayout = null;

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			super.onSensorChanged(event);
			// Skipped while finishing or before initialize has found the overlay; any exception is
			// logged instead of leaving the sensor callback.
			if ((!isFinishing()) && (augmentedLayout != null) && (event != null)) {
				int sensorType = event.sensor.getType();
				switch (sensorType) {
					case Sensor.TYPE_MAGNETIC_FIELD:
					case Sensor.TYPE_ACCELEROMETER:
						// postInvalidate only queues a redraw and may be called from any thread.
						augmentedLayout.postInvalidate();
						break;

					default:
						break;
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CameraSurfaceView cameraView = this.cameraView;
		if (cameraView != null) {
			if (cameraView.camera != null) {
				// The preview is stopped before release, and the field is then nulled so later
				// code sees no camera.
				cameraView.camera.stopPreview();
				cameraView.camera.release();
				cameraView.camera = null;
			}

			cameraView.surfaceHolder = null;
			this.cameraView = null;
		}

		AugmentedLayout augmentedLayout = this.augmentedLayout;
		if (augmentedLayout != null) {
			// Drops the overlay's FocusMarker, so a later pass on that view would build a new one.
			augmentedLayout.marker = null;
		}
		this.augmentedLayout = null;
		distanceBar = null;
		seekListener = null;
	}

	/**
	 * Consumes the touch when it hits a visible point on screen; otherwise
	 * clears the selection.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		for (ArPointItem point : ArPoiManager.getPoints()) {

			float x = me.getX();
			float y = me.getY();

			// Only the first visible, on-screen point that is hit counts. Every event of that
			// gesture is consumed, but the point is selected only when the finger lifts.
			if (point.visible && (point.onScreen ? (point.isTouched(x,
					y)) : false)) {
				// Select the point on release.
				if (me.getAction() == MotionEvent.ACTION_UP) {
					onMarkerSelected(point);
				}
				return true;
			}
		}
		// No point was hit, so the selection is cleared on every such event (down, move or up),
		// and the event goes to the activity's own onTouchEvent.
		clearSelection();
		return super.onTouchEvent(me);
	}

	protected void onMarkerSelected(ArPointItem arPointItem) {
	}


	protected void clearSelection() {
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Hide system status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature above must come before this call, or Android throws.
		setContentView(R.layout.augmented_reality_activity);

		// < init the Views >------------------

		cameraView = findViewById(R.id.cameraSV);
		augmentedLayout = findViewById(R.id.arLayoutARL);
		augmentedLayout.setOnTouchListener(this);

		// < SeekBar -> Distance Range >------
		distanceBar = findViewById(R.id.distanceSB);

		MapManager manager = MapManager.obtain(getApplicationContext());

		distanceBar.setMax(manager.refreshInterval);


		// Without a saved value the bar starts at half its maximum, for example 50 for a maximum
		// of 100; a stored value under the preference key replaces it.
		final int progress = distanceBar.getMax() / 2;
		final int sbProgress = AppSettings.getInstance(getApplicationContext()).getInt(
				"com.velbevik.pref.key.ar.distance",
				progress);

		distanceBar.setProgress(sbProgress);

		// The listener field is set when the object is built, so it is not null by the time
		// initialize runs.
		distanceBar.setOnSeekBarChangeListener(seekListener);
	}

	protected void updateDistance(){
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			 try {
				updateDistance();

				CameraSurfaceView cameraSurfaceView = cameraView;
				 // If cameraView is null, for example after onDestroy, the resulting exception is
				 // caught and logged.
				 cameraSurfaceView.invalidate();
			} catch (Exception e) {
				 ExceptionReporter.logException(e, false);
			 }
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			 try {
				updateDistance();

				// Runs on every progress change, including changes made in code such as
				// setProgress, not just on user drags.
				cameraView.invalidate();
			} catch (Exception e) {
				 ExceptionReporter.logException(e, false);
			 }
		}
	};
}
