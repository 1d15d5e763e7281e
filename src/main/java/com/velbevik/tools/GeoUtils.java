/*
 * Static helpers for map screens: boxes around a point, exact equality tests, bearings, unit-aware
 * distance labels, zoom and center choice for point sets, and marker bitmaps. The three bearing
 * methods all feed computeBearing, which divides a signed east-west arc from signedArcDistance and
 * cosineToMeters by the Location.distanceBetween distance. The zoomCenterFor methods gather a
 * coordinate envelope and pass it to computeZoomCenter, which returns {zoom, latitude, longitude}
 * from the view's size, zoom ceiling and tile bounds.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewConfiguration;

import com.velbevik.route.Instruction;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.AirportOverlay;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.util.CoordinateValidator;
import com.skobbler.ngx.SKCoordinate;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GeoUtils {

	/**
	 * Precompiled separators let callers split comma- and pipe-delimited strings without
	 * recompiling; zoomTimeout is read once when the class loads.
	 */
	public static final Pattern commaPattern = Pattern.compile(",");
	public static final Pattern pipePattern = Pattern.compile("\\|");
	public static final long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();

	/**
	 * Each side of the box lies delta*1e-05 degrees from the point, so delta 100 spans ±0.001
	 * degrees; a null point yields null.
	 */
	public static BoundingBox toBoundingBox(GeoPoint gp, double delta) {
		if (gp == null) {
			return null;
		}
		double latitude = gp.getLatitude();
		double longitude = gp.getLongitude();
		return new BoundingBox(latitude - (delta*1e-05),
                latitude + (delta*1e-05),
                longitude - (delta*1e-05),
                longitude + (delta*1e-05));
	}

	/**
	 * Latitude, longitude and accuracy must match exactly; any null argument gives false, even
	 * when both are null.
	 */
	public static boolean isSameLocation(Location loc, Location loc2) {
		return loc != null && loc2 != null && loc.getLatitude() == loc2.getLatitude()
                && loc.getLongitude() == loc2.getLongitude() && loc.getAccuracy() == loc2.getAccuracy();
	}

	public static boolean isSameLatLong(GeoPoint gp, GeoPoint gp2) {
		return gp != null && gp2 != null && gp.getLatitude() == gp2.getLatitude()
				&& gp.getLongitude() == gp2.getLongitude();
	}
	
	public static double bearingBetweenCoords(SKCoordinate coord1, SKCoordinate coord2) {
		return computeBearing(
                coord1.getLatitude(),
                coord1.getLongitude(),
                coord2.getLatitude(),
                coord2.getLongitude()
		);
	}
	
	/**
	 * Returns radians. The signed east-west arc divided by the full distance is a cosine whose
	 * acos lies in 0..π, and the angle becomes 2π minus it when the first point is south of the
	 * second. At equal latitude, a second point to the east gives a ratio near -1, so π; one to
	 * the west gives a ratio near 1, so about 0. Coincident points return 0 before the division.
	 */
	private static double computeBearing(double lat1, double long1, double lat2, double long2) {
		double distanceMeters = distanceMeters(lat1, long1, lat2, long2);
		if (distanceMeters == 0) {
			return 0;
		}
		double cosMeters = signedArcDistance(long1, lat2, long2);
        double bearing = Math.acos(cosMeters / distanceMeters);
        if (lat1 < lat2) {
        	return (6.2831853072 - bearing);
        } else {
        	return bearing;
        }
    }
	
	/**
	 * Location.distanceBetween writes the distance in meters into results[0] as a float.
	 */
	public static double distanceMeters (double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/**
	 * Arc length at latitude2 between the two longitudes: cos of the arc is sin²φ + cos²φ·cos Δλ,
	 * converted by cosineToMeters. The sign is negative when long1 is smaller, which lets
	 * computeBearing tell east from west.
	 */
	private static double signedArcDistance(double long1, double latitude2, double long2) {
		if (long1 == long2) {
        	return 0;
        }
        double lat2Rad = (3.1415926536*latitude2)/180.0;
        double pa = Math.sin(lat2Rad);
        double pb = Math.cos(lat2Rad);
        double pc = Math.cos(((3.1415926536 * (long1 - long2)) / 180.0));
        double pmeterRaw = cosineToMeters((pa * pa) + (pb * pb * pc));
        double pmeter = pmeterRaw;
        if (long1 < long2) {
            pmeter = -pmeter;
        }
        return pmeter;
	}
	
	
	public static double bearingBetweenLatLongs(GeoPoint coord1, GeoPoint coord2) {
		return computeBearing(
                coord1.getLatitude(),
                coord1.getLongitude(),
                coord2.getLatitude(),
                coord2.getLongitude()
		);
	}

	public static double bearingBetweenCoordAndPoint(SKCoordinate coord1, GeoPoint coord2) {
		return computeBearing(
                coord1.getLatitude(),
                coord1.getLongitude(),
                coord2.getLatitude(),
                coord2.getLongitude()
		);
	}

    /**
     * -1 marks a missing point, so callers must check for a negative value before using the
     * distance.
     */
    public static double distanceBetween(GeoPoint currentLocation, GeoPoint locationToMeasure) {
        if (currentLocation != null && locationToMeasure != null) {
            return GeoUtils.distanceMeters(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    locationToMeasure.getLatitude(),
                    locationToMeasure.getLongitude());
        } else {
            return -1;
        }
    }
	
	/**
	 * The clamp keeps acos defined when rounding pushes the cosine slightly past ±1; the arc angle
	 * is then scaled by the 6378137 m equatorial radius.
	 */
	public static double cosineToMeters(double cosine) {
		
		cosine = cosine > 1.0 ? 1.0 : cosine < -1.0 ? -1.0 : cosine;
		double a = Math.acos(cosine);
		return 6.378137E06 * a;
	}

    /**
     * distance is in meters. Metric up to 500 m prints whole meters, and imperial up to 200 m
     * prints feet. Longer distances print miles, with two decimals under 1609.344 m, or
     * kilometers, with two decimals under 1000 m. Example: 750 m metric becomes 750 / 1000 = 0.75
     * in twoDecimalFormat.
     */
    public static String formatDistance(double distance, boolean isMetric, Context ctx) {
        String metrics = null;
        double scalar = 1609.344;
        DecimalFormat decimalFormat = null;
        if (isMetric && distance <= 500d) {
            metrics = ctx.getString(R.string.m);
            decimalFormat = AppSettings.getInstance(ctx).integerFormat;
            scalar = 1.0;
        } else if (!isMetric && distance <= 200d) { // feet...
            metrics = ctx.getString(R.string.ft);
            decimalFormat = AppSettings.getInstance(ctx).integerFormat;
            scalar = 0.304799999536704;
        } else if (!isMetric) {
            metrics = ctx.getString(R.string.mi);
            decimalFormat = distance < 1609.344
                    ? AppSettings.getInstance(ctx).twoDecimalFormat
                    : AppSettings.getInstance(ctx).integerFormat;
        } else {
            metrics = ctx.getString(R.string.Km);
            if (distance < 1000) {
                decimalFormat = AppSettings.getInstance(ctx).twoDecimalFormat;
                scalar = 1000.0;
            } else {
                decimalFormat = AppSettings.getInstance(ctx).integerFormat;
                scalar = 1000.0;
            }
        }
        distance = distance / scalar;
        return decimalFormat.format(distance) + ' ' + metrics;
    }

	/**
	 * Any real coordinate beats the starting extremes, and only points inside the tile bounds
	 * update them. A null list, or one with no such point, passes those starting values on
	 * unchanged.
	 */
	public static double[] zoomCenterForPoints(ArrayList<GeoPoint> points, BaseMapView mapView) {
		double minLat = 10000;
		double maxLat = -10000;
		double minLon = 10000;
		double maxLon = -1000;
		BoundingBox bb = mapView.getMapTileDef();

		for (int x = 0; points != null && x < points.size(); x++) {
			GeoPoint point = points.get(x);
			if (bb.contains(point)) {
				minLat = Math.min(minLat, point.getLatitude());
				maxLat = Math.max(maxLat, point.getLatitude());
				minLon = Math.min(minLon, point.getLongitude());
				maxLon = Math.max(maxLon, point.getLongitude());
			}
		}

		return computeZoomCenter(minLat, maxLat, minLon, maxLon, false, mapView);
	}
		
	/**
	 * The box diagonal in meters over the view diagonal in pixels, times 3.3, gives arg, and the
	 * zoom is 17 minus log2(arg). Example: 10000 m on a 1080×1920 view (2203 px diagonal) gives
	 * arg ≈ 14.98, log2 ≈ 3.91, round(13.09) = 13. The zoom is capped at zoomLevelMax. Unless
	 * testPoint is set, a midpoint inside the tile bounds is raised to at least minZoom, and one
	 * outside is replaced by the bounds' center at minZoom.
	 */
	public static double[] computeZoomCenter(double minLat, double maxLat, double minLon, double maxLon, boolean testPoint, BaseMapView mapView) {
		double distMeters = GeoUtils.distanceMeters(minLat, minLon, maxLat, maxLon);
		long mapWidth = mapView.getMeasuredWidth();
		long mapHeight = mapView.getMeasuredHeight();

		if (mapWidth == 0 && mapHeight == 0) { // view not measured yet, fall back to the screen size
			AppSettings appSettings = AppSettings.getInstance(mapView.getApplicationContext());
			mapWidth = appSettings.screenWidth;
			// An AirportOverlay is sized as half the screen height.
			mapHeight = mapView instanceof AirportOverlay? appSettings.screenHeight/2 : appSettings.screenHeight;
		}

		int currentZoomLevel = mapView.getMapZoomControls().zoomLevelMax;
		double mapPixels = Math.sqrt(((mapWidth*mapWidth) + (mapHeight*mapHeight)));

		double arg1 = (distMeters*3.3)/(mapPixels);

		double log2 = Math.log(arg1)/Math.log(2);

		// When all points coincide, distMeters is 0, log2 is -Infinity and round gives
		// Long.MAX_VALUE; the min keeps the cast in range, so the cap below selects zoomLevelMax.
		int desiredZoomLevel = (int) Math.min(Math.round(17 - log2), Integer.MAX_VALUE);

		if (desiredZoomLevel > currentZoomLevel) {
			desiredZoomLevel = (int) currentZoomLevel;
		}

		double midLat = (maxLat+minLat)/2;
		double midLong = (maxLon+minLon)/2;

		if (testPoint) {
			return new double[] {(double) desiredZoomLevel, midLat, midLong };
		}

		BoundingBox bb = mapView.getMapTileDef();
		int minZoom = bb.minZoom;
		if (bb.contains(midLat, midLong)) {
			if (desiredZoomLevel < minZoom) desiredZoomLevel = minZoom; // don't go below min zoom ever
			return new double[] {Integer.valueOf(desiredZoomLevel).doubleValue(), midLat, midLong };	 
		} else { // needs to zoom out
			GeoPoint midPoint = bb.getCenter();
			double fallbackZoomLevel = minZoom;
			return new double[] {fallbackZoomLevel, midPoint.getLatitude(), midPoint.getLongitude()};
		}
	}
	
	/**
	 * Same envelope as zoomCenterForPoints, taken from each Instruction's location.
	 */
	public static double[] zoomCenterForWaypoints(List<Instruction> points, BaseMapView mapView) {
		double minLat = 10000;
		double maxLat = -10000;
		double minLon = 10000;
		double maxLon = -1000;
		BoundingBox bb = mapView.getMapTileDef();
		GeoPoint point = null;
		for (int x = 0; points != null && x < points.size(); x++) {
			point = points.get(x).location;
			if (bb.contains(point)) {
				minLat = Math.min(minLat, point.getLatitude());
				maxLat = Math.max(maxLat, point.getLatitude());
				minLon = Math.min(minLon, point.getLongitude());
				maxLon = Math.max(maxLon, point.getLongitude());
			}
		}

		return computeZoomCenter(minLat, maxLat, minLon, maxLon, false, mapView);
	}	
	
	/**
	 * Points here are not filtered by tile bounds, and testPoint is true, so the raw midpoint
	 * returns without the minZoom clamp or bounds fallback. Null inner lists are skipped, but
	 * pointLists itself must not be null.
	 */
	public static double[] zoomCenterForPointLists(ArrayList<ArrayList<GeoPoint>> pointLists, BaseMapView mapView) {
		double minLat = 10000;
		double maxLat = -10000;
		double minLon = 10000;
		double maxLon = -1000;
		
		for (ArrayList<GeoPoint> list : pointLists) {
			if (list != null) {
				for (GeoPoint point : list) { 
					minLat = Math.min(minLat, point.getLatitude());
					maxLat = Math.max(maxLat, point.getLatitude());
					minLon = Math.min(minLon, point.getLongitude());
					maxLon = Math.max(maxLon, point.getLongitude());
				}
			}
		}
		return computeZoomCenter(minLat, maxLat, minLon, maxLon, true, mapView);
	}
	
	/**
	 * A null location is invalid; otherwise CoordinateValidator decides.
	 */
	public static boolean isValidLocation(Location loc) {
		return loc != null && CoordinateValidator.isValidCoordinate(loc.getLatitude(), loc.getLongitude());
	}
	
	public static boolean isValidLatLong(GeoPoint loc) {
		return loc != null && CoordinateValidator.isValidCoordinate(loc.getLatitude(), loc.getLongitude());
	}
	
	public static Bitmap drawLabel(BitmapDrawable markerDrawable, String textToRender, float textSize) {
		return drawLabel(markerDrawable, textToRender, textSize, null);
	}

	/**
	 * Draws white, horizontally centered text on a mutable ARGB_8888 copy of the marker bitmap.
	 * Any exception, such as a null text or drawable, yields null.
	 */
	public static Bitmap drawLabel(BitmapDrawable markerDrawable, String textToRender, float textSize, Typeface typeFace) {
		Bitmap bmpToUpdate = null;
		try {
            Rect bounds = new Rect();
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (typeFace != null) textPaint.setTypeface(typeFace);
            textPaint.getTextBounds(textToRender, 0, textToRender.length(), bounds);
            int nominalWidth = markerDrawable.getIntrinsicWidth();
            int nominalHeight = markerDrawable.getIntrinsicHeight();
            Bitmap originalBitmap = markerDrawable.getBitmap();
            bmpToUpdate = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmpToUpdate);
            // With height 40 and bounds top -10, bottom 2, the baseline is 20 - (-5 - 1) = 26;
            // bottom/2 uses integer division.
            canvas.drawText(textToRender, nominalWidth/2, nominalHeight/2 - (((float)bounds.top/2 - bounds.bottom/2)), textPaint);
        } catch (Exception e) {
            return null;
        }
		return bmpToUpdate;
	}

	/**
	 * The measured sizes are passed as specs with no mode bits, which MeasureSpec reads as
	 * UNSPECIFIED. The drawing cache is copied with createBitmap before caching is switched off,
	 * because disabling it discards the cache.
	 */
	public static BitmapDrawable viewToDrawable(View view, Context ctx) {
		int measuredWidth = View.MeasureSpec.getSize(view.getMeasuredWidth());
		int measuredHeight = View.MeasureSpec.getSize(view.getMeasuredHeight());
		view.measure(measuredWidth, measuredHeight);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
		view.setDrawingCacheEnabled(false);
		return bitmapDrawable;
	}

	/**
	 * Throws ClassCastException for any drawable that is not a BitmapDrawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}
    
	/**
	 * Uses the external app files directory when available and internal storage otherwise; the
	 * path always ends with "/SKMaps/".
	 */
	public static String getMapsDirectory(Context ctx) {
		File potentialMapsDirectory = ctx.getExternalFilesDir(null);
		String mapsDirectory = null;
		if (potentialMapsDirectory != null) {
			mapsDirectory = potentialMapsDirectory.toString() + "/SKMaps/"; 
		} else {
			mapsDirectory = ctx.getFilesDir().toString() + "/SKMaps/"; 
		}
		return mapsDirectory;
	}

    /**
     * Linear in the angle: 80 gives 1.1, and 40 gives 0.55.
     */
    public static double scaleFactor(double angleOfUncertainty) {
        return (1.1 * angleOfUncertainty) / 80.0;
    }
}
