package com.velbevik.ar.math;

/**
 * A three-component float vector used for the positions of the augmented reality points.
 */
public final class ArVector {

	public float x;
	public float y;
	public float z;

	public ArVector() {
	}

	public ArVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(ArVector v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Reads x, y and z from the first three entries of the array. */
	public void setFrom(float[] values) {
		x = values[0];
		y = values[1];
		z = values[2];
	}

	/** Writes x, y and z to the first three entries of the array. */
	public void copyTo(float[] values) {
		values[0] = x;
		values[1] = y;
		values[2] = z;
	}

	/** Replaces this vector by the product of the row-major 3x3 matrix and this vector. */
	public void multiply(float[] m) {
		float nx = m[0] * x + m[1] * y + m[2] * z;
		float ny = m[3] * x + m[4] * y + m[5] * z;
		float nz = m[6] * x + m[7] * y + m[8] * z;
		x = nx;
		y = ny;
		z = nz;
	}
}
