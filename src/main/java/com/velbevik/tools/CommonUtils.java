/*
 * Static helpers for an Android app. They parse URLs and query strings, render HTML into styled
 * text, check device features, connectivity and storage, copy streams and bitmaps to files, and
 * format sizes and colours. The main flow is link routing: openContact and the small
 * openLink-style wrappers add a scheme prefix and pass the string to handleLink. handleLink walks
 * an ordered chain of prefix tests and either hands the link to a browser or intent, loads an
 * article in the background, or shows it in the in-app web dialog. The only shared state is the
 * lazily loaded notification id, cached in a static field for the life of the process. Nearly
 * every method catches its own exceptions, logs them through ExceptionReporter, and returns a
 * neutral value such as false, 0, null or an empty map.
 */
package com.velbevik.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TabStopSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.HttpDownloader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleText;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.select.NodeTraversor;

/**
 * Final class with only static members; none of its methods need an instance.
 */
public final class CommonUtils {
	/**
	 * Filled on the first call to getNotificationId and reused afterwards, so preferences are read
	 * at most once per process unless the stored value is empty.
	 */
	private static String notificationId;

	/*
	 * Ensures that a view has non-null layout parameters by creating default ones if needed.
	 */
	public static void ensureLayoutParams(View view) {
		// Existing params are never replaced. Only a view that has none gets a 0 by 0
		// ViewGroup.LayoutParams, so code that reads getLayoutParams() later does not get null.
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		}
	}

	/**
	 * Builds a key to value map from the text after the last '?'. For "x?a=1&b=2&c" the result is
	 * {a=1, b=2}: "c" has no '=', and a pair such as "a=b=c" splits into three parts, so both are
	 * skipped. Values are not URL-decoded.
	 */
	public static HashMap<String, String> parseQueryParams(@Nullable String url) {
		final HashMap<String, String> queryParams = new HashMap<>();
		// A null url throws inside the try, so it ends up logged and returns an empty map instead
		// of propagating.
		try {
			final int start = url.lastIndexOf("?");
			// The second test skips a trailing '?', so "page?" gives an empty map.
			if (start >= 0 && start + 1 < url.length()) {
				final String query = url.substring(start + 1);
				for (String params : query.split("&")) {
					String[] keyValue = params.split("=");
					if (keyValue.length == 2) {
						// A repeated key keeps the value that appears last.
						queryParams.put(keyValue[0], keyValue[1]);
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}

		return queryParams;
	}

	@Nullable
	public static Uri getUriForFile(Context context, File file) {
		// The authority is the package name plus ".provider". FileProvider only accepts an
		// authority that matches a provider declared that way, and it throws otherwise.
		return context == null
			? null
			: FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}

	@Nullable
	public static Uri getCameraImageUri(Context context) {
		// The file name comes from the C_IMAGE_FILE_NAME_ setting. This settings value is what
		// links the camera capture to the Uri handed out here.
		return getUriForFile(context, new File(AppSettings.getInstance(context).getString("C_IMAGE_FILE_NAME_", "")));
	}

	public static int dpToPx(int dp) {
		// The density comes from the AppSettings singleton looked up without a context. If that
		// instance does not exist yet, dp is returned unscaled. The +0.5 rounds instead of
		// truncating: with density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
		return AppSettings.getInstance((Context)null) == null
			? dp
			: (int)(dp * AppSettings.getInstance((Context)null).density + 0.5f);
	}

	public static int parseColorOr(String color, int defaultColor) {
		try {
			// An empty string returns the default quietly. Only strings that Color.parseColor
			// rejects are logged.
			if (!TextUtils2.isEmpty(color)) {
				return Color.parseColor(color);
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return defaultColor;
	}

	public static void hideKeyboard(Activity activity, IBinder windowToken) {
		try {
			final InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (windowToken != null && im != null) {
				// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
				im.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
	}

	public static void hideKeyboardFromFocus(Activity activity) {
		try {
			// The window token is taken from the focused view. When nothing has focus, nothing is
			// hidden.
			final View view = activity.getCurrentFocus();
			if (view != null) {
				hideKeyboard(activity, view.getWindowToken());
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
	}

	public static boolean isBlank(CharSequence text) {
		// A null value counts as blank. Otherwise the result is whatever TextUtils2.isEmpty says
		// about the string form.
		return (text == null || TextUtils2.isEmpty(text.toString()));
	}

	/**
	 * Shrinks the bitmap so that it fits inside maxWidth by maxHeight, keeping the aspect ratio. A
	 * zero or negative limit, or an image already within bounds, returns the same object without
	 * copying.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (maxWidth <= 0 || maxHeight <= 0) {
			return bitmap;
		}

		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		if (width <= maxWidth && height <= maxHeight) {
			return bitmap;
		}

		float scale = 1f;
		// Searches for the divisor in 0.1 steps, not by computing it directly. For a 1000x500
		// image with a 400x400 limit, scale climbs from 1.0 to about 2.5, giving roughly 400x200.
		while (width / scale > maxWidth || height / scale > maxHeight) {
			scale += 0.1;
		}

		final float scaledWidth = width / scale;
		final float scaledHeight = height / scale;
		final Matrix matrix = new Matrix();
		// Both axes use the same factor 1/scale. The filter flag asks for bilinear smoothing in
		// the new bitmap.
		matrix.postScale(scaledWidth / (float)width, scaledHeight / (float)height);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static boolean cancelTask(AsyncTask task) {
		if (task != null) {
			// A running task is cancelled with interruption so that its background work can stop
			// early.
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}

			// A task that is still pending, or still reports RUNNING after the call above, gets a
			// second, non-interrupting cancel. The method returns true whatever the outcome.
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(false);
			}
		}
		return true;
	}

	/*
	 * Resolves an on-device file path for a selected URI.
	 */
	public static String resolveFilePath(Uri data, Context context) {
		try {
			// Resolution is tried through FileChecksum first. The fallback below runs only when
			// that gives an empty path.
			String path = FileChecksum.getFilePath(context, data);

			if (TextUtils2.isEmpty(path)) {
				if (TextUtils2.isEmpty(path) && data != null) {
					// The fallback is a guess built from the app data directory and the Uri's last
					// segment. It does not check that the file exists.
					path = StoragePaths.getInstance(context).getDataDir() + "/" + data.getLastPathSegment();
				}

				if (path.startsWith("file:///")) {
					path = path.replaceAll("file://", "");
				}
			}

			return path;
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return null;
	}

	public static void closeCursor(Cursor cursor) {
		// Safe to call with null or with an already closed cursor.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static Spanned fromHtml(String source, Resources res) {
		// Paragraph markup is normalised by HtmlHelper before parsing, and tab stops are always
		// added when res is not null.
		source = HtmlHelper.normalizeParagraphs(source);
		return fromHtmlWithTabs(source, true, res);
	}

	public static Spanned fromHtmlWithTabs(String source, boolean keepTabs, Resources res) {
		// API 24 and later take the flag-based overload. FROM_HTML_MODE_LEGACY keeps the same
		// block spacing as the older single-argument call.
		@SuppressWarnings("deprecation")
		final Spanned html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
			: Html.fromHtml(source);

		// this makes sure there will be a tab between each bullet item and the text that follows
		if (keepTabs && res != null && html instanceof SpannableStringBuilder) {
			SpannableStringBuilder text = (SpannableStringBuilder)html;
			// The instanceof test above already rules out null, so this check never fails.
			if (text != null) {
				// Tab stops are 36 dp apart. At density 2.0 that is (int)(72.5) = 72 px, so the
				// nine stops fall at 72, 144, …, 648 px across the whole text.
				int gapWidth = (int)toPixels(36, res.getDisplayMetrics());

				for (int i = 1; i < 10; i++) {
					text.setSpan(new TabStopSpan.Standard(i * gapWidth), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		return html;
	}

	public static float toPixels(int dp, DisplayMetrics display) {
		final float scale = display.density;
		// Returns a float with 0.5 added, so a caller that casts to int gets the rounded pixel
		// count.
		return (dp * scale + 0.5f);
	}

	public static Spanned fromHtmlPlain(String source) {
		// Parses without paragraph normalisation and without tab stops, so no Resources are
		// needed.
		return fromHtmlWithTabs(source, false, null);
	}

	public static String getNotificationId(Context context) {
		if (notificationId == null) {
			// The id lives in a private preferences file of its own, so it survives restarts and
			// is not shared with the main settings.
			SharedPreferences prefs = context.getSharedPreferences(
				//Flight notification click handling
				"flight_notification_click",
				Context.MODE_PRIVATE);

			notificationId = prefs.getString("RECEIVER_FLIGHT_NOTIFICATION_ID", null);
			if (TextUtils2.isEmpty(notificationId)) {
				// A new id is generated only when none is stored. apply() writes asynchronously,
				// but the static field already holds the value for this process.
				notificationId = TextUtils2.generateId();

				//Put it back to preferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("RECEIVER_FLIGHT_NOTIFICATION_ID", notificationId);
				editor.apply();
			}
		}

		return notificationId;
	}

	@SuppressLint("MissingPermission")
	public static boolean hasWifiConnection(ConnectivityManager connMgr) {
		try {
			Network[] allNetworks = connMgr.getAllNetworks();
			// Checks every known network, not just the active one, so Wi-Fi counts even while
			// another transport is the default. Entries without NetworkInfo are skipped.
			for (Network network : allNetworks) {
				NetworkInfo info = connMgr.getNetworkInfo(network);
				if (info == null) {
					continue;
				}

				if (info.getType() == ConnectivityManager.TYPE_WIFI
					&& info.isConnected())
				{
					return true;
				}
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return false;
	}

	public static boolean hasLocationPermission(Context context) {
		boolean hasCoarsePermission = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean hasFinePermission = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean hasLocationEnabled = isLocationEnabled(context);
                // True only when the system location setting is on and at least one of the coarse
                // or fine permissions is granted.
                return (hasLocationEnabled && (hasCoarsePermission || hasFinePermission));
        }

	/*
	 * Detects whether a camera is available.
	 */
	public static boolean hasCamera(Context context) {
		// When the package manager does not advertise a camera, the method falls back to really
		// opening one.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		}
		else {
			return canOpenCamera();
		}
	}

	public static boolean hasGyroscope(Context context) {
		return context
			.getPackageManager()
			.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
	}

	public static boolean isLocationEnabled(Context context) {
		//Check location services
		int mode = Settings.Secure.LOCATION_MODE_OFF;
		try {
			// If the setting cannot be read, mode stays LOCATION_MODE_OFF and the method reports
			// location as disabled.
			mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return (mode != Settings.Secure.LOCATION_MODE_OFF);
	}

	private static boolean canOpenCamera() {
		boolean canOpen = false;
		try {
			// The camera is released right away so that it is not held open. If open() returns
			// null, release() throws, and the catch leaves canOpen false.
			Camera check = Camera.open();
			boolean opened = (check != null);
			check.release();
			canOpen = opened;
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		return canOpen;
	}

	public static boolean hasNavigationSensors(Context context) {
		// Both the gyroscope and the compass plus location features must be present.
		return CommonUtils.hasGyroscope(context) && CommonUtils.hasCompassAndLocation(context);
	}

	public static boolean hasCompassAndLocation(Context context) {
		return context
			       .getPackageManager()
			       .hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
			&& context
			       .getPackageManager()
			       .hasSystemFeature(PackageManager.FEATURE_LOCATION);
	}

	/**
	 * Copies the stream in 1 KB chunks to the given path and creates missing parent directories.
	 * Returns true only after a full copy. A null stream returns false.
	 */
	public static boolean copyStreamToFile(InputStream fin, String fileDestination) {
		FileOutputStream fos = null;
		try {
			if (fin != null) {
				// create the destination directory if it doesn't exist yet
				File f = new File(fileDestination);
				// A bare file name has no parent, so this throws and the method returns false
				// through the catch.
				File dir = new File(f.getParent());
				dir.mkdirs();

				// write the file
				fos = new FileOutputStream(fileDestination);
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// The loop stops when read returns 0 or -1.
				while ((len1 = fin.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
				}

				fos.flush();
				fos.close();
				return true;
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		finally {
			// The input stream is always closed, so the caller must not reuse it, even when the
			// copy fails.
			if (fin != null) {
				try {
					fin.close();
				}
				catch (IOException ex) {
					ExceptionReporter.logException(ex, false);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException ex) {
					ExceptionReporter.logException(ex, false);
				}
			}
		}
		return false;
	}

	public static int getAssetSize(Context context, String assetName) {
		InputStream stream = null;
		try {
			AssetManager mgr = context.getAssets();
			stream = mgr.open(assetName);
			// The asset's size is taken from available() on the freshly opened stream. Any failure
			// returns 0.
			return stream.available();
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ex) {
					ExceptionReporter.logException(ex, false);
				}
			}
		}

		return 0;
	}

	public static long getFreeExternalBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free blocks include space reserved for the system, so this can be larger than what the
		// app is able to write. getFreeInternalBytes uses available blocks instead.
		return (stat.getBlockSizeLong() * stat.getFreeBlocksLong());
	}

	//Returns true if google maps is installed
	public static boolean isGoogleMapsInstalled(Context context) {
		try {
			// The lookup throws NameNotFoundException for a missing package, and that is what
			// turns the result into false.
			context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	public static File getAppExternalDir(Context context) {
		// getExternalFilesDir returns null when shared storage is not available. The fallback
		// builds the standard app-specific path by hand, and that directory may not exist.
		File result = context.getExternalFilesDir(null);
		if (result != null) {
			return result;
		}

		final File dir = Environment.getExternalStorageDirectory();
		final String packageName = context.getPackageName();
		return new File(dir.getAbsolutePath() + "/Android/data/" + packageName + "/files");
	}

	public static long getFreeInternalBytes() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
	}

	/**
	 * Returns the configuration's orientation when the display is rotated, otherwise portrait,
	 * landscape or square according to the size of the display.
	 */
	public static int getScreenOrientation(Context context) {
		int displayOrientation = Configuration.ORIENTATION_PORTRAIT;

		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return Configuration.ORIENTATION_PORTRAIT;
		}

		final Display d = wm.getDefaultDisplay();
		// getOrientation reports the display rotation. A value of 0 is the device's natural
		// rotation, where the size comparison decides. Any other rotation trusts the resource
		// configuration.
		int orientation = d.getOrientation();
		if (orientation == 0) {
			int configOrientation = context.getResources().getConfiguration().orientation;
			// For example, a 1080x1920 display at rotation 0 stays portrait, 1920x1080 becomes
			// landscape, and equal sides give square.
			if (d.getWidth() == d.getHeight()) {
				// Square
				displayOrientation = Configuration.ORIENTATION_SQUARE;
			}
			else if (d.getWidth() >= d.getHeight()) {
				displayOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		else {
			displayOrientation = context.getResources().getConfiguration().orientation;
		}

		return displayOrientation;
	}

	public static boolean launchApp(String packageName, Activity context, boolean finishAfterLaunch) {
		try {
			// The launch intent is null when the package is missing or has no launcher activity.
			// addCategory then throws, and the method returns false.
			Intent intent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);
			if (finishAfterLaunch) {
				// The activity is finished only after startActivity succeeds.
				context.finish();
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return false;
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// GET_ACTIVITIES is requested, but only whether the lookup throws matters.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/*
	 * Loads a bitmap drawable and converts it to Bitmap.
	 */
	@Nullable
	public static Bitmap loadBitmapDrawable(Resources resources, int resourceId) {
		// Ids of zero or less return null right away, so callers can pass 0 for "no image".
		if (resourceId <= 0) {
			return null;
		}

		try {
			return ((BitmapDrawable)resources.getDrawable(resourceId)).getBitmap();
		}
		catch (OutOfMemoryError ex) {
			return null;
		}
	}

	/**
	 * Checks run in order and the first match decides. Density at or above DENSITY_HIGH wins, a
	 * low-density small screen loses, a large screen wins, and otherwise a width above 480 px
	 * wins. For example, a 160 dpi normal screen that is 720 px wide returns true through the
	 * width fallback.
	 */
	public static boolean isHighDensity(Resources res) {
		try {
			int density = res.getDisplayMetrics().densityDpi;
			if (density >= DisplayMetrics.DENSITY_HIGH) {
				return true;
			}

			if (density == DisplayMetrics.DENSITY_LOW
				&& (res.getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
			{
				return false;
			}

			if ((res.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				return true;
			}

			//fall back to the screen width in pixels
			if (res.getDisplayMetrics().widthPixels > 480) {
				return true;
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return false;
	}

	public static boolean isLargeScreen(Context context) {
		// Uses >= so that xlarge screens count as large too.
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getVersionCode(Context context) {
		try {
			// Returns -1 when the package info cannot be read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
			return -1;
		}
	}

	public static boolean isEmail(String text) {
		// Matches the whole string against the platform email pattern.
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public static boolean isUrl(String value) {
		try {
			if (TextUtils2.isEmpty(value)) {
				return false;
			}

			// Uri.parse does not validate, so any non-empty string yields a non-empty Uri and the
			// method returns true.
			Uri url = Uri.parse(value);
			return url != null && url.toString().length() > 0;
		}
		catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		finally {
		}

		return false;
	}

	/*
	 * Copies the bitmap through a memory-mapped temp file to reduce the load on memory.
	 */
	public static Bitmap bitmapThroughTempFile(Bitmap inBmp)
	{
		// retBitmap starts as the input so that the input is returned when the copy fails before
		// it is recycled.
		Bitmap retBitmap = inBmp;
		File f = null;
		RandomAccessFile raf = null;
		try {
			// The temp file sits at a fixed name in the root of external storage, so concurrent
			// calls would share it.
			String fileString = Environment.getExternalStorageDirectory() + File.separator + "temp.tmp";

			f = new File(fileString);
			raf = new RandomAccessFile(f, "rw");
			int inBmpWidth = inBmp.getWidth();
			int inBmpHeight = inBmp.getHeight();
			Bitmap.Config inBmpConfig = inBmp.getConfig();
			FileChannel fileChannel = raf.getChannel();
			MappedByteBuffer mapByteBuf;
			// The mapped region is rowBytes times height bytes, the exact size of the pixel data
			// that copyPixelsToBuffer writes.
			mapByteBuf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, inBmp.getRowBytes() * inBmpHeight);
			inBmp.copyPixelsToBuffer(mapByteBuf);
			// The original is recycled before the copy is created, so the input Bitmap must not be
			// used after this method returns.
			inBmp.recycle();
			inBmp = null;
			System.gc();
			retBitmap = Bitmap.createBitmap( inBmpWidth, inBmpHeight, inBmpConfig);
			// The buffer is rewound because copyPixelsToBuffer left its position at the end.
			mapByteBuf.position(0);
			retBitmap.copyPixelsFromBuffer(mapByteBuf);
			fileChannel.close();
			raf.close();
			f.delete();

		} catch (Exception e){
			ExceptionReporter.logException(e, false);
		} finally {
			// The finally block closes and deletes again so that the temp file is removed even
			// after a failure part way through.
			if (raf != null) {
				try {
					raf.close();
				}
				catch (IOException ex) {
					ExceptionReporter.logException(ex, false);
				}
			}
			if (f != null) {
				f.delete();
			}
		}
		return retBitmap;
	}

	public static int getCpuCount() {
		try {
			// Counts entries named cpu0 to cpu9 under sysfs. Two-digit names are not matched, and
			// the result is at least 1.
			return Math.max(1, new File(
				"/sys/devices/system/cpu/").listFiles(
					new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return Pattern.matches("cpu[0-9]", pathname.getName());
						}
					}).length);
		}
		catch (Exception ignored) {
			// An unreadable directory makes listFiles return null, and the resulting exception
			// falls back to one CPU.
			return 1;
		}
	}

	public static String colorToHex(int color) {
		// Only the low 24 bits are kept, so the alpha is dropped. For example,
		// 0xFF336699 becomes "#336699".
		return String.format("#%06X", (0xFFFFFF & color));
	}

	public static boolean hasInternet(Context context) {
		try {
			// A quick local check runs first, so no network request is made while offline.
			if (!isNetworkConnected(context)) {
				return false;
			}
			// The second host is tried only when the first one is unreachable.
			return HttpDownloader.isReachable("https://www.google.com") || HttpDownloader.isReachable("https://prod.travelguide.example/");
		}
		catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr == null) {
			return false;
		}

		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		// Only the active network is checked here, not all of them as in hasWifiConnection.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static void appendLinks(
		TextView page,
		HashMap<String, String> links,
		BaseMainMtripActivity activity
	) {
		int color = ContextCompat.getColor(activity, R.color.ultraLightGreyColor);
		// HashMap iteration order is not insertion order, so the links may appear in any order.
		for (Map.Entry<String, String> entry : links.entrySet()) {
			// A trailing space separates each link from the next. Its length minus one keeps that
			// space out of the clickable span.
			String title = entry.getKey() + " ";
			String url = entry.getValue();
			page.append(linkSpan(
				title,
				title.length() - 1,
				new DialogClickListener(url, title, activity),
				color));
		}

		// The movement method is installed only when needed. Without it, ClickableSpan clicks are
		// not delivered.
		if (!(page.getMovementMethod() instanceof LinkMovementMethod) && page.getLinksClickable()) {
			page.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private static SpannableString linkSpan(
		CharSequence text,
		int linkLength,
		View.OnClickListener listener,
		int color
	) {
		SpannableString span = new SpannableString(text);
		try {
			// If the span cannot be applied, the text, its length and the error message are
			// reported, and the span is returned without a link.
			span.setSpan(new ColoredLinkSpan(listener, color), 0, linkLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		catch (Exception ex) {
			//Log error for reproducing
			AnalyticsReporter.recordReport(ex.getMessage() + ":" + text + "m:" + linkLength);
		}

		return span;
	}

	public static Cursor prepareCursor(@Nullable Cursor cursor) {
		if (cursor != null) {
			try {
				// Moves to before the first row so that a following moveToNext() loop starts at
				// row 0.
				cursor.moveToPosition(-1);
			}
			catch (Exception ex) {
				ExceptionReporter.logException(ex, false);
			}
		}

		return cursor;
	}

	public static String mimeType(String url) {
		if (TextUtils2.isEmpty(url)) {
			return "*/*";
		}

		if (url.contains(".emjpg")) {
			return "image/emjpg";
		} //2 MIME application/msword
		else if (url.contains(".doc") || url.contains(".docx")) {
			return "application/msword";
		} //3 MIME application/pdf
		else if (url.contains(".pdf")) {
			return "application/pdf";
		} //4 MIME application/vnd.ms-powerpoint
		else if (url.contains(".ppt") || url.contains(".pptx")) {
			return "application/vnd.ms-powerpoint";
		} //5 MIME application/vnd.ms-excel
		else if (url.contains(".xls") || url.contains(".xlsx")) {
			return "application/vnd.ms-excel";
		} //6 MIME application/rtf
		else if (url.contains(".rtf")) {
			return "application/rtf";
		} //7 MIME image/gif
		else if (url.contains(".gif")) {
			return "image/gif";
		} //8 MIME image/jpeg
		else if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")) {
			return "image/jpeg";
		} //9MIME text/plain
		else if (url.contains(".txt")) {
			return "text/plain";
		} //10MIME application/vnd.oasis.opendocument.text
		else if (url.contains(".odt")) {
			return "application/vnd.oasis.opendocument.text";
		} //11MIME application/vnd.oasis.opendocument.spreadsheet
		else if (url.contains(".ods")) {
			return "application/vnd.oasis.opendocument.spreadsheet";
		} //12 MIME application/vnd.ms-works
		else if (url.contains(".wps")) {
			return "application/vnd.ms-works";
		}
		return "*/*";
	}

	public static void openContact(String contactType, String contactLink, BaseMainMtripActivity activity) {
		// Types are matched case-insensitively. An unknown type, an empty link or a null activity
		// does nothing.
		if (TextUtils2.isEmpty(contactType) || TextUtils2.isEmpty(contactLink) || activity == null) {
			return;
		}

		try {
			if ("whatsapp".equalsIgnoreCase(contactType)) {
				openWhatsApp(contactLink, activity);
			}
			else if ("sms".equalsIgnoreCase(contactType)) {
				sendSms(contactLink, activity);
			}
			else if ("email".equalsIgnoreCase(contactType)) {
				sendEmail(contactLink, activity);
			}
			else if ("phone".equalsIgnoreCase(contactType)) {
				CommonUtils.openLink("tel:" + contactLink, activity);
			}
			else if ("webSite".equalsIgnoreCase(contactType)) {
				// Site links are forced into the in-app viewer, and the facebook-host block in
				// handleLink is turned off for them.
				handleLink(contactLink, activity, -1, true, true, true);
			}
		}
		catch (ActivityNotFoundException ex) {
			ActivityNavigator.showCancelMessage(ex.getMessage(), activity);
		}
	}

	public static boolean openLink(String url, BaseMainMtripActivity activity) {
		// Allows the in-app viewer but does not force it, and keeps the facebook hosts blocked.
		return handleLink(url, activity, -1, true, false, false);
	}

	public static boolean sendEmail(String email, BaseMainMtripActivity activity) {
		return handleLink("mailto:" + email, activity, -1, true, false, false);
	}

	@SuppressWarnings("UnusedReturnValue")
	private static boolean openWhatsApp(String whatsAppNumber, BaseMainMtripActivity activity) {
		// canOpenInternal is false, so a number that matches none of the special prefixes in
		// handleLink is not opened and the call returns false.
		return handleLink(whatsAppNumber, activity, -1, false, false, false);
	}

	private static boolean sendSms(String smsNumber, BaseMainMtripActivity activity) {
		return handleLink("sms:" + smsNumber, activity, -1, true, false, false);
	}

	/**
	 * Routes a link through an ordered chain of prefix tests, and the first match wins. The result
	 * is true when something was started or shown, and false for empty input, blocked hosts, links
	 * that cannot be opened internally, or a missing target activity.
	 */
	public static boolean handleLink(
		String initialUrl,
		BaseMainMtripActivity activity,
		int openFrom,
		boolean canOpenInternal,
		boolean forceInternal,
		boolean canOpenFacebookUrls
	) {
		if (TextUtils2.isEmpty(initialUrl) || activity == null) {
			return false;
		}

		try {
			if (initialUrl.toLowerCase().startsWith("https://wa.me/")) {
				// Whatsapp url
				ActivityNavigator.openUrlInBrowser(initialUrl, activity);
				return true;
			}
			else if (initialUrl.toLowerCase().startsWith("sms:")) {
				// Sms
				sendSmsIntent(initialUrl, "", activity);
				return true;
			}
			else if ("mtrip://login".equalsIgnoreCase(initialUrl)) {
				// The login link is reported as handled without doing anything.
				return true;
			}
			else if (initialUrl.toLowerCase(Locale.getDefault()).startsWith("market://")
				|| DeepLink.isWhatsAppLink(initialUrl))
			{
				//open outside the app
				ActivityNavigator.openUrlInBrowser(initialUrl, activity);
				return true;
			}
			else if (initialUrl.toLowerCase().endsWith(".pdf")) {
				DocumentHelper.downloadAndOpenPdf(initialUrl, activity);
				return true;
			}
			else if (initialUrl.toLowerCase().startsWith("mailto:")){
				//Open mail client
				Uri on = Uri.parse(initialUrl);
				LifecycleHelper.startViewIntent("android.intent.action.SENDTO", on, activity);
				return true;
			}
			else if (initialUrl.toLowerCase().startsWith("tel:")) {
				CommonUtils.dialNumber(initialUrl, activity);
				return true;
			}
			else if (initialUrl.startsWith("mtrip://poi/")) {
				// The full link is passed on as the key, with 11000 as the second argument.
				CameraFragment.showFromKey(initialUrl, 11000, activity);
				return true;
			}
			else if (initialUrl.startsWith("mtrip://article")) {
				// The article is loaded off the main thread. The method returns true at once,
				// before the dialog is shown.
				String url = initialUrl;
				BaseMainMtripActivity finalActivity = activity;
				int finalOpenFrom = openFrom;
				AsyncRunner.runInBackground(
					new BackgroundTask() {
						@Override
						public Object compute() throws Exception {
							return fetchArticleHtml();
						}

						@Override
						public void onResult(Object data) {
							String html = (String)data;
							// The dialog is skipped when the activity is finishing or no HTML was
							// produced, so a missing article fails quietly.
							super.onResult(html);

							if (!finalActivity.isFinishing()) {
								if (!TextUtils2.isEmpty(html)) {
									BaseWebViewDialog.showDialog(
										finalOpenFrom + 1,
										"",
										false,
										"",
										html,
										-1,
										false,
										-18,
										false,
										false,
										false,
										null,
										null,
										false,
										false,
										true,
										finalActivity.getSupportFragmentManager());
								}
							}
						}

						@Nullable
						private String fetchArticleHtml() {
							try {
								final ArticleText article = ArticleText.findForAppGuide(
									Integer.parseInt(url.substring(16)),
									SuggestionDao.getInstance(finalActivity.getApplicationContext()));
								if (article != null && !TextUtils2.isEmpty(article.html)) {
									return HtmlHelper.buildPageHtml(finalActivity.getApplicationContext(), article.html, "", null, false);
								}
							}
							catch (Exception ex) {
								ExceptionReporter.logException(ex, false);
							}

							return null;
						}
					});
				return true;
			}
			else if (!canOpenFacebookUrls) {
				//web page
				final String host = TextUtils2.emptyIfNull(Uri.parse(initialUrl).getHost());
				// Only these two exact host names are refused. Other subdomains fall through to
				// the internal viewer.
				if (host.equals("m.facebook.com") || host.equals("www.facebook.com")) {
					return false;
				}
			}

			// Any link not claimed by an earlier branch ends up in the in-app web dialog, but only
			// when canOpenInternal is set.
			if (canOpenInternal) {
				BaseWebViewDialog.showUrl(openFrom, initialUrl, false, false, forceInternal, activity.getSupportFragmentManager());
				return true;
			}
		}
		catch (ActivityNotFoundException ex) {
			// Raised by dialNumber or other intent launches when no app handles them. The user
			// sees the message and the method returns false.
			ActivityNavigator.showCancelMessage(ex.getMessage(), activity);
		}

		return false;
	}

	/**
	 * Clickable span that forwards the tap to a View.OnClickListener and draws its text in a fixed
	 * colour with an underline.
	 */
	static final class ColoredLinkSpan extends ClickableSpan {
		private final View.OnClickListener listener;
		private final int color;

		public ColoredLinkSpan(View.OnClickListener listener, int color) {
			this.listener = listener;
			this.color = color;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The colour overrides the default link colour from the theme.
			ds.setColor(color);
			ds.setUnderlineText(true);
		}
	}

	public static void dialNumber(String number, Context context) {
		Uri uri = Uri.parse(number);
		Intent intent = buildIntent(Intent.ACTION_DIAL, uri);
		// The intent is not resolved first. With no dialer, startActivity throws
		// ActivityNotFoundException to the caller.
		context.startActivity(intent);
	}

	public static void sendSmsIntent(String number, String smsText, Context context) {
		Intent intent = buildIntent(Intent.ACTION_VIEW, Uri.parse(number));

		if (!TextUtils2.isEmpty(smsText)) {
			intent.putExtra("sms_body", smsText);
		}

		// only start it when an app can handle the intent
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	public static Intent buildIntent(String intentAction, Uri intentData) {
		Intent intent = new Intent(intentAction, intentData);
		// FLAG_ACTIVITY_NEW_TASK lets these intents start from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Scales a byte count by powers of 1024 and adds a unit. For example, 1536 gives 1.5 formatted
	 * by the app's decimal format plus " Kb/s". Values below 1024 get " b" and the largest range
	 * gets " Eb", both without "/s".
	 */
	public static String formatRate(long bytes, Context context) {
		if (bytes < 1024) {
			return TextUtils2.formatNumber((double)bytes) + " b";
		}
		else if (bytes >= 1024 && bytes < (1024 * 1024)) {
			// The 1024^3 bound still fits in an int, so the int multiplication here does not
			// overflow. From 1024^4 on, long literals are used.
			double ldKb = (double)bytes / 1024;
			//return data
			return formatDecimal(ldKb, context) + " Kb/s";

		}
		else if (bytes >= (1024 * 1024) && bytes < (1024 * 1024 * 1024)) {
			//convert to Mega
			double ldKb = (double)bytes / (1024 * 1024);
			//return data
			return formatDecimal(ldKb, context) + " Mb/s";

		}
		else if (bytes >= (1024 * 1024 * 1024) && bytes < (1024L * 1024L * 1024L * 1024L)) {
			//convert to Giga
			double ldKb = (double)bytes / (1024 * 1024 * 1024);
			//return data
			return formatDecimal(ldKb, context) + " Gb/s";

		}
		else if (bytes >= (1024L * 1024L * 1024L * 1024L) && bytes < (1024L * 1024L * 1024L * 1024L * 1024L)) {
			//convert to Tera
			double ldKb = (double)bytes / (1024L * 1024L * 1024L * 1024L);
			//return data
			return formatDecimal(ldKb, context) + " Tb/s";

		}
		else if (bytes >= (1024L * 1024L * 1024L * 1024L * 1024L) && bytes < (1024L * 1024L * 1024L * 1024L * 1024L * 1024L)) {
			//convert to Peta
			double ldKb = (double)bytes / (1024L * 1024L * 1024L * 1024L * 1024L);
			//return data
			return formatDecimal(ldKb, context) + " Pb/s";

		}
		else if (bytes >= (1024L * 1024L * 1024L * 1024L * 1024L * 1024L)) {
			//convert to Exa
			double ldKb = (double)bytes / (1024L * 1024L * 1024L * 1024L * 1024L * 1024L);
			//return data
			return formatDecimal(ldKb, context) + " Eb";

		}
		return String.valueOf(bytes);
	}

	private static String formatDecimal(double number, Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		// The number format is taken from AppSettings, so the separators follow the app's
		// settings.
		return settings.decimalFormat
			.format(number);
	}

	public static String htmlToText(String html) {
		try {
			new HtmlText();
			// The parsed document is walked by HtmlText.TextVisitor, and its toString() is the
			// extracted text.
			final org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(html);
			final HtmlText.TextVisitor traversor = new HtmlText.TextVisitor();
			NodeTraversor.traverse(traversor, document);
			return traversor.toString();
		}
		catch (Exception e) {
		}

		// If parsing fails, only "<br/>" tags become newlines and other markup stays. Null html
		// becomes an empty string.
		return TextUtils2.emptyIfNull(html).replaceAll("<br/>", "\n");
	}

	public static boolean saveBitmap(@Nullable Bitmap bitmap, String fileName) {
		try {
			if (bitmap == null || fileName == null || bitmap.isRecycled()) {
				return false;
			}

			// An existing file is treated as success and is not overwritten.
			if (new File(fileName).exists()) {
				return true;
			}

			File dir = new File(new File(fileName).getParent());
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
			new File(fileName).createNewFile();

			try (FileOutputStream out = new FileOutputStream(fileName)) {
				// A name ending in "png" is saved as PNG and anything else as JPEG. Quality 100
				// only affects JPEG, because PNG is lossless.
				return bitmap.compress(
					fileName.toLowerCase().endsWith("png")
						? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG,
					100,
					out);
			}
			catch (Exception ex) {
				ExceptionReporter.logException(ex, false);
				//noinspection ResultOfMethodCallIgnored
				new File(fileName).delete();
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return false;
	}

	public static void setAlarm(
		AlarmManager alarmManager,
		int type,
		long triggerAtMillis,
		PendingIntent operation)
	{
		try {
			// From Android 6.0 the alarm is exact and allowed to fire in Doze. Older versions use
			// set(), which may be inexact.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, type, triggerAtMillis, operation);
			}
			else {
				alarmManager.set(type, triggerAtMillis, operation);
			}
		}
		catch (SecurityException ex) {
			// Alarms refused with a SecurityException are logged. The second argument comes from
			// TripHelper.
			ExceptionReporter.logException(ex, TripHelper.isAfterDec2019Cutoff());
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
			// Returns an empty string when the package info cannot be read.
			return "";
		}
	}

	public static long getFileTimestamp(Uri photoUri, Activity activity) {
		final String[] cols = new String[] {
			"date_added",
			"last_modified",
			//arrangement is important
		};

		try {
			try (Cursor cursor = activity.getContentResolver().query(photoUri, cols, null, null, null)) {
				if (cursor != null) {
					// With no rows, moveToFirst fails and getLong throws. The catch then falls
					// back to the current time.
					cursor.moveToFirst();

					//in case of no data we select current time
					int column_index = cursor.getColumnIndex(cols[0]);
					if (column_index == -1) {
						column_index = cursor.getColumnIndex(cols[1]);
					}

					if (column_index != -1) {
						long dateTaken = cursor.getLong(column_index);

						// The stored value is read as seconds. 1000 becomes 1,000,000 ms, and
						// values of 0 or 1 fall through to the current time.
						if (dateTaken > 1) // value is in seconds
						{
							return (dateTaken * 1000L);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}

		return new Date().getTime();
	}

	public static boolean hasFreeExternalSpace(long minFreeMBytes) {
		// A limit below 1 MB always passes. Otherwise at least 2 MB must remain above the limit:
		// for a 100 MB limit, 102 free MB passes (102 - 100 = 2 > 1) and 101 fails. Free space is
		// truncated to whole MB.
		return minFreeMBytes < 1 || getFreeExternalBytes() / (1024 * 1024) - minFreeMBytes > 1;
	}

	public static boolean hasFreeInternalSpace(long minFreeMBytes) {
		// Same rule as hasFreeExternalSpace, but against the data partition's available blocks.
		return minFreeMBytes < 1 || getFreeInternalBytes() / (1024 * 1024) - minFreeMBytes > 1;
	}

	public static boolean isEmpty(CharSequence text) {
		return TextUtils2.isEmpty(text);
	}

	public static boolean isGoogleApiAvailable(Context context) {
		// Any status other than SUCCESS counts as unavailable, including states the user could
		// resolve, such as an update being required.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
}
