package com.velbevik.ar.camera;

/**
 * The pinhole camera the points are projected with: the screen size, the view angle and the focal
 * length worked out from both. transformed and projected are scratch arrays of the projection.
 */
public final class ArCamera {

	/** Horizontal view angle in radians; CameraSurfaceView sets the device camera's own. */
	public static float viewAngle = (float) Math.toRadians(45);

	public static final float[] transformed = new float[3];
	public static final float[] projected = new float[3];

	public int width;
	public int height;
	public float focalLength;

	public ArCamera(int width, int height) {
		setSize(width, height);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
