package com.velbevik.view.fragment.travel;

import android.content.res.Resources;

import com.velbevik.tools.AppSettings;

/**
 * Keeps the scroll position of the trip lists in AppSettings under each list's key, so a list
 * reopens where it was left, and holds the pull distance of their swipe refresh.
 */
public final class ScrollStateHelper {

	/**
	 * 128 dp in pixels, as the other swipe-refresh lists use.
	 */
	public static final int REFRESH_TRIGGER_DISTANCE = (int) (128 * Resources.getSystem().getDisplayMetrics().density);

	private ScrollStateHelper() {
	}

	public static void putInt(String key, int position) {
		AppSettings.getInstance(null).putInt(key, position);
	}

	public static int getInt(String key, int defaultPosition) {
		return AppSettings.getInstance(null).getInt(key, defaultPosition);
	}

	public static void remove(String key) {
		AppSettings.getInstance(null).removeKey(key);
	}

	public static void savePosition(String key, int position) {
		putInt(key, position);
	}

	public static int getPosition(String key, int defaultPosition) {
		return getInt(key, defaultPosition);
	}

	public static void clearPosition(String key) {
		remove(key);
	}
}
