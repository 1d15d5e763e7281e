/*
 * Loads fonts from the app's fonts/ assets and keeps each one in a static field or in fontCache,
 * so later calls reuse the loaded Typeface. The named getters load lazily and return null on
 * failure, leaving the field empty so the next call tries again. getClimaconsFont, loadFont and
 * loadStyledFont fall back to Typeface.DEFAULT instead.
 */
package com.velbevik.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import com.tahiti.R;

import java.util.HashMap;

public final class Typefaces {
	
	/**
	 * Keyed by the asset name under fonts/; failed loads are never stored, so a bad name is
	 * retried on every call.
	 */
	public static final HashMap<String,Typeface> fontCache = new HashMap<String, Typeface>();
	
	public static Typeface defaultFont() {
		return Typeface.DEFAULT;
	}
	
	public static Typeface getBodyFont(Context context) {
		return loadStyledFont(R.style.Body, context);
	}
	
	/**
	 * Reads the typeface string attribute from the given style and hands it to loadFont; a missing
	 * attribute gives null, which is looked up as "fonts/null". The finally block recycles the
	 * TypedArray on both the normal and the fallback path.
	 */
	public static Typeface loadStyledFont(int font, Context context) {
		TypedArray data = null;
		try {
			data = context.obtainStyledAttributes(font, new int[] {com.android.mtrip.R.attr.typeface});
			String typeFace = data.getString(0);
			return Typefaces.loadFont(typeFace, context);
		} catch (Exception ex) {
			return defaultFont();
		} finally {
			if (data != null) {
				data.recycle();
			}
		}
	}
	
	private static Typeface mtripFont = null;
	/**
	 * Loaded on first request. If the asset fails, the field stays null, callers receive null, and
	 * the next call retries; the getters below follow the same pattern.
	 */
	public static Typeface getMtripFont(Context context) {
		if (mtripFont == null) {
			try {
				mtripFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip.ttf");
			} catch (Exception ex) {}
		}
		return mtripFont;
	}
	
	private static Typeface mtripSubjectsFont = null;
	public static Typeface getMtripSubjectsFont(Context context) {
		if (mtripSubjectsFont == null) {
			try {
				mtripSubjectsFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip-subjects.ttf");
			} catch (Exception ex) {}
		}
		return mtripSubjectsFont;
	}
	
	private static Typeface flightAmenitiesFont = null;
	public static Typeface getFlightAmenitiesFont(Context context) {
		if (flightAmenitiesFont == null) {
			try {
				flightAmenitiesFont = Typeface.createFromAsset(context.getAssets(), "fonts/flight-amenities.ttf");
			} catch (Exception ex) {}
		}
		return flightAmenitiesFont;
	}
	
	private static Typeface safetyFont = null;
	public static Typeface getSafetyFont(Context context) {
		if (safetyFont == null) {
			try {
				safetyFont = Typeface.createFromAsset(context.getAssets(), "fonts/safety.ttf");	
			} catch (Exception ex) {}
		}
		return safetyFont;
	}
	
	private static Typeface socketsFont = null;
	public static Typeface getSocketsFont(Context context) {
		if (socketsFont == null) {
			try {
				socketsFont = Typeface.createFromAsset(context.getAssets(), "fonts/sockets.ttf");	
			} catch (Exception ex) {}
		}
		return socketsFont;
	}
	
	private static Typeface ancillariesFont = null;
	public static Typeface getAncillariesFont(Context context) {
		if (ancillariesFont == null) {
			try {
				ancillariesFont = Typeface.createFromAsset(context.getAssets(), "fonts/mtrip-ancillaries.ttf");	
			} catch (Exception ex) {}
		}
		return ancillariesFont;
	}
	
	private static Typeface expensesFont = null;
	public static Typeface getExpensesFont(Context context) {
		if (expensesFont == null) {
			try {
				expensesFont = Typeface.createFromAsset(context.getAssets(), "fonts/expenses.ttf");
			} catch (Exception ex) {}
		}
		return expensesFont;
	}
	
	private static Typeface climaconsFont = null;
	public static Typeface getClimaconsFont(Context context) {
		if (climaconsFont == null) {
			try {
				// Unlike the other getters, a failure stores Typeface.DEFAULT, so the asset is
				// never retried.
				climaconsFont = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.ttf");
			} catch (Exception ex) {
				climaconsFont = defaultFont();
			}
		}
		return climaconsFont;
	}
	
	/**
	 * A cache hit skips the asset read. Any exception, including a missing asset, returns
	 * Typeface.DEFAULT without caching it.
	 */
	public static Typeface loadFont(String face, Context context) {
		try {
			Typeface result = Typefaces.fontCache.get(face);
			if (result == null) {
				result = Typeface.createFromAsset(context.getAssets(), "fonts/" +  face);
				Typefaces.fontCache.put(face, result);
			}
			return result;
		} catch (Exception ex) {
			return defaultFont();
		}
	}
}
