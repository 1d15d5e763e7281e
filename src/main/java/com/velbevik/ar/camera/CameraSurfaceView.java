/*
 * Opens the back camera when the surface is created, sets orientation, preview size and view angle
 * on every surface change, and releases the camera when the surface goes away. The camera field is
 * shared by the three callbacks, and a null camera makes surfaceChanged do nothing.
 */
package com.velbevik.ar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velbevik.tools.ExceptionReporter;

import java.util.List;

/**
 * Shows the back camera's preview behind the augmented reality layer, and gives ArCamera the
 * camera's view angle across the screen.
 */
public final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public Camera camera;
	public SurfaceHolder surfaceHolder;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A camera left from an earlier surface is released before opening again.
			if (camera != null) {
				camera.release();
			}
			camera = Camera.open();
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			// The camera stays null after a failure, so surfaceChanged returns early.
			ExceptionReporter.logException(e, false);
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) {
			return;
		}
		try {
			camera.stopPreview();
			int displayOrientation = displayOrientation();
			camera.setDisplayOrientation(displayOrientation);
			boolean rotated = displayOrientation % 180 != 0;

			Camera.Parameters parameters = camera.getParameters();
			// The preview size whose shape is closest to the surface's.
			Camera.Size best = null;
			// Preview sizes are compared against the surface's shape turned to the camera's; a
			// 1080x1920 surface with a 90 degree turn gives 1.78, matching a 1920x1080 preview.
			float ratio = rotated ? (float) height / width : (float) width / height;
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Camera.Size size : sizes) {
					// Ties keep the earlier size.
					if (best == null || Math.abs((float) size.width / size.height - ratio)
							< Math.abs((float) best.width / best.height - ratio)) {
						best = size;
					}
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
			}
			camera.setParameters(parameters);

			float angle = rotated ? parameters.getVerticalViewAngle() : parameters.getHorizontalViewAngle();
			// A non-positive angle leaves the previous viewAngle in place.
			if (angle > 0) {
				ArCamera.viewAngle = (float) Math.toRadians(angle);
			}
			camera.startPreview();
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Degrees the preview is turned by so it stands upright in the screen's orientation. */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		// Adding 360 keeps the result non-negative: sensor orientation 90 and rotation 270 give
		// (90 - 270 + 360) % 360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}
}
