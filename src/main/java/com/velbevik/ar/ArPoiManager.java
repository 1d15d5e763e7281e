package com.velbevik.ar;

import com.velbevik.ar.views.ArPointItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the points shown by the augmented reality screen, the selected point and the rotation
 * from world (east, north, up) to screen coordinates that CompassActivity works out from the
 * sensors.
 */
public final class ArPoiManager {

	private static List<ArPointItem> points = new ArrayList<ArPointItem>();
	private static int selectedPoiId = -1;
	private static float[] rotation = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

	private ArPoiManager() {
	}

	public static List<ArPointItem> getPoints() {
		return points;
	}

	public static void setPoints(List<ArPointItem> list) {
		points = list;
	}

	/** Drops the points of the previous location before a new list is built. */
	public static void prepareUpdate() {
		points = new ArrayList<ArPointItem>();
	}

	/** Selects the point of the given poi id; -1 clears the selection. */
	public static void selectPoint(int poiId) {
		selectedPoiId = poiId;
	}

	public static int getSelectedPoiId() {
		return selectedPoiId;
	}

	/** Row-major 3x3 matrix from world to screen coordinates. */
	public static float[] getRotation() {
		return rotation;
	}

	public static void setRotation(float[] matrix) {
		rotation = matrix;
	}
}
