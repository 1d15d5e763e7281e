/*
 * Handles getting one usable device location and handing it to a
 * LocationService.LocationResultListener. requestCurrentLocation checks permission and GPS, then
 * uses the cache or the fused provider's last location. handleLocationResult caches a valid fix
 * and either checks coverage in the background or delivers it directly, while an invalid fix goes
 * to requestSingleLocationUpdate. That path runs checkLocationSettings, whose success starts
 * updates and whose failure may prompt the user, and its one-shot callback loops back through
 * checkLocationCoverageAsync and deliverLocation. Throughout, showError controls the dialogs and
 * the listener's onStarted and onFinished calls.
 */
package com.velbevik.dao.services.location;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.PermissionUtils;
import com.tahiti.R;

public final class LocationUtils {

	/**
	 * Returns false while the owner's activity is finishing or when the new fix is invalid, and
	 * true for any valid fix when there is no previous one. Otherwise the 200 m threshold is
	 * inclusive: a move of 199.9 m gives false and 200 m gives true.
	 */
	public static boolean isLocationChangeSignificant(
			Location previousLocation,
			Location currentLocation,
			LifecycleOwner lifecycleOwner
	) {
		if (LifecycleHelper.isActivityFinishing(lifecycleOwner)) {
			return false;
		}
		if (!GeoUtils.isValidLocation(currentLocation)) {
			return false;
		}
		if (previousLocation == null) {
			return true;
		}
		return previousLocation.distanceTo(currentLocation) >= 200.0f;
	}

	/**
	 * Missing input gives false, but missing bounds or a load exception gives true. Coverage is
	 * denied only when selected bounds exist and do not contain the point.
	 */
	public static boolean isLocationInCoverage(Location currentLocation, DatabaseAccess databaseAccess) {
		if (databaseAccess == null || currentLocation == null) {
			return false;
		}
		try {
			BoundingBox boamBox = BoundingBox.loadSelectedBounds(databaseAccess);
			if (boamBox != null) {
				return boamBox.contains(currentLocation);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return true;
	}

	public static void requestLocationWithSettings(
			boolean showError,
			LocationCallback locationCallback,
			LocationService.LocationResultListener locationResultListener,
			Context context
	) {
		// Only the failure listener is added here, because checkLocationSettings has already
		// attached the success path that starts updates.
		checkLocationSettings(locationCallback, context)
				.addOnFailureListener(new LocationSettingsFailureListener(showError, locationResultListener, context));
	}

	static Task<LocationSettingsResponse> checkLocationSettings(
			LocationCallback locationCallback,
			Context context
	) {
		FusedLocationProviderClient locationProvider = LocationServices.getFusedLocationProviderClient(context);
		// Any earlier registration of the same callback is removed first, so repeated calls do not
		// stack several update streams on one callback.
		locationProvider.removeLocationUpdates(locationCallback);
		LocationRequest locationRequest = LocationRequest.create();
		// Updates every 10 s, at most every 5 s, and priority 100 is
		// LocationRequest.PRIORITY_HIGH_ACCURACY.
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(100);
		LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context)
				.checkLocationSettings(settingsBuilder.build());
		task.addOnSuccessListener(new LocationUpdatesStarter(context, locationProvider, locationRequest, locationCallback));
		// The task is returned so callers can attach their own failure handling.
		return task;
	}

	public static void removeLocationUpdates(LocationCallback locationCallback, LifecycleOwner lifecycleOwner) {
		FragmentActivity fragmentActivity = LifecycleHelper.getFragmentActivity(lifecycleOwner);
		// Without a FragmentActivity behind the owner, no client can be built and the callback
		// stays registered.
		if (fragmentActivity == null) {
			return;
		}
		LocationServices.getFusedLocationProviderClient(fragmentActivity)
				.removeLocationUpdates(locationCallback);
	}

	public static void requestCurrentLocation(
			int locationRequestCode,
			boolean showError,
			boolean skipCacheForce,
			boolean useCachedForce,
			boolean removeLocationUpdates,
			LocationService.LocationResultListener mLocationResultListener,
			LifecycleOwner lifecycleOwner
	) {
		Context context = LifecycleHelper.getAppContext(lifecycleOwner);
		if (context == null) {
			return;
		}
		// Only fine-location permission counts here. Without it, the rationale dialog is shown
		// when a FragmentManager exists, and the listener gets no callback either way.
		if (!PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			FragmentManager fragmentManager = getFragmentManagerFor(lifecycleOwner);
			if (fragmentManager == null) {
				return;
			}
			PermissionRationaleDialogs.showLocationRationale(locationRequestCode, showError, fragmentManager, context);
			return;
		}
		// handleGpsDisabled also returns true when there is no context or FragmentManager, so any
		// of those cases stops the request here.
		if (handleGpsDisabled(locationRequestCode, showError, lifecycleOwner)) {
			return;
		}
		// skipCacheForce answers at once with null and does no lookup at all.
		if (skipCacheForce) {
			mLocationResultListener.onSuccess(null);
			return;
		}
		if (useCachedForce) {
			Location cachedLocation = LocationCache.getInstance().getRecentLocation();
			if (cachedLocation != null) {
				// By position, a cached fix is handled with true as removeLocationUpdates and this
				// method's removeLocationUpdates as checkCoverage. So when coverage is checked and
				// fails, a fresh single update is requested.
				handleLocationResult(locationRequestCode, cachedLocation, showError, true, removeLocationUpdates, mLocationResultListener, lifecycleOwner);
				return;
			}
		}
		if (showError) {
			// onStarted is sent only with showError, and deliverLocation or the failure paths send
			// the matching onFinished under the same flag.
			mLocationResultListener.onStarted();
		}
		FusedLocationProviderClient locationProvider = LocationServices.getFusedLocationProviderClient(context);
		locationProvider.getLastLocation()
				.addOnSuccessListener(new LastLocationSuccessListener(locationRequestCode, showError, removeLocationUpdates, mLocationResultListener, lifecycleOwner))
				.addOnFailureListener(new LastLocationFailureListener(showError, context, lifecycleOwner));
	}

	/**
	 * Unlike requestCurrentLocation, this checks GPS before permission and tests the full location
	 * permission set, returning true only when every check passes.
	 */
	public static boolean ensureLocationPermission(int locationRequestCode, boolean showError, LifecycleOwner lifecycleOwner) {
		if (handleGpsDisabled(locationRequestCode, showError, lifecycleOwner)) {
			return false;
		}
		Context context = LifecycleHelper.getAppContext(lifecycleOwner);
		if (context == null) {
			return false;
		}
		if (!PermissionUtils.hasLocationPermissions(context)) {
			// The FragmentManager cannot be null here, because handleGpsDisabled returned false,
			// which it does only after finding one.
			PermissionRationaleDialogs.showBackgroundLocationRationale(locationRequestCode, showError, getFragmentManagerFor(lifecycleOwner), context);
			return false;
		}
		return true;
	}

	/**
	 * true means the caller should stop: there is no context, no FragmentManager, or location is
	 * off. The settings dialog is shown only in the last case, and only when showDialog is set.
	 */
	public static boolean handleGpsDisabled(int locationRequestCode, boolean showDialog, LifecycleOwner lifecycleOwner) {
		Context context = LifecycleHelper.getAppContext(lifecycleOwner);
		if (context == null) {
			return true;
		}
		if (getFragmentManagerFor(lifecycleOwner) == null) {
			return true;
		}
		if (CommonUtils.isLocationEnabled(context)) {
			return false;
		}
		if (showDialog) {
			showGpsSettingsDialog(locationRequestCode, lifecycleOwner);
		}
		return true;
	}

	/**
	 * A Fragment uses its child manager and an activity its support manager. Any other owner gives
	 * null, which callers treat as having no way to show UI.
	 */
	public static FragmentManager getFragmentManagerFor(LifecycleOwner lifecycleOwner) {
		if (lifecycleOwner instanceof Fragment) {
			return ((Fragment) lifecycleOwner).getChildFragmentManager();
		}
		if (lifecycleOwner instanceof FragmentActivity) {
			return ((FragmentActivity) lifecycleOwner).getSupportFragmentManager();
		}
		return null;
	}

	public static void showGpsSettingsDialog(int locationRequestCode, LifecycleOwner lifecycleOwner) {
		Context context = LifecycleHelper.getAppContext(lifecycleOwner);
		if (context == null) {
			return;
		}
		FragmentManager fragmentManager = getFragmentManagerFor(lifecycleOwner);
		if (fragmentManager == null) {
			return;
		}
		// The request code is passed on as a String argument.
		ActivityNavigator.showLoadingDialog(
				703,
				context.getString(R.string.Cancel),
				context.getString(R.string.Settings),
				context.getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings),
				String.valueOf(locationRequestCode),
				fragmentManager
		);
	}

	static void checkLocationCoverageAsync(
			int locationRequestCode,
			Location currentLocation,
			boolean removeLocationUpdates,
			boolean showError,
			LocationService.LocationResultListener mLocationResultListener,
			LifecycleOwner lifecycleOwner
	) {
		AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
			@Override
			public final Boolean compute() throws Exception {
				// With no context left, null is returned, onResult delivers nothing, and the
				// listener gets no callback.
				Context context = LifecycleHelper.getAppContext(lifecycleOwner);
				if (context == null) {
					return null;
				}
				// The bounds lookup reads the database, which is why it runs in the background
				// task rather than on the main thread.
				return LocationUtils.isLocationInCoverage(currentLocation, SuggestionDao.getInstance(context));
			}

			@Override
			public final void onResult(Boolean inCoverage) {
				super.onResult(inCoverage);
				if (inCoverage != null) {
					deliverLocation(locationRequestCode, currentLocation, removeLocationUpdates, showError, inCoverage, mLocationResultListener, lifecycleOwner);
				}
			}
		});
	}

	static void deliverLocation(
			int locationRequestCode,
			Location currentLocation,
			boolean removeLocationUpdates,
			boolean showError,
			Boolean inCoverage,
			LocationService.LocationResultListener mLocationResultListener,
			LifecycleOwner lifecycleOwner
	) {
		FragmentActivity fragmentActivity = LifecycleHelper.getFragmentActivity(lifecycleOwner);
		// The result is dropped when the activity is gone or finishing, and so are onFinished and
		// any retry.
		if (fragmentActivity == null || fragmentActivity.isFinishing()) {
			return;
		}
		if (showError) {
			mLocationResultListener.onFinished();
		}
		// Callers always pass a non-null value, so unboxing cannot throw.
		if (inCoverage) {
			mLocationResultListener.onSuccess(currentLocation);
			return;
		}
		// Outside coverage, one fresh fix is requested if removeLocationUpdates is set. Otherwise
		// the listener gets onLocation.
		if (removeLocationUpdates) {
			requestSingleLocationUpdate(locationRequestCode, showError, mLocationResultListener, lifecycleOwner);
		} else {
			mLocationResultListener.onLocation(currentLocation);
		}
	}

	static void handleLocationResult(
			final int locationRequestCode,
			Location currentLocation,
			final boolean showError,
			final boolean removeLocationUpdates,
			final boolean checkCoverage,
			LocationService.LocationResultListener mLocationResultListener,
			LifecycleOwner lifecycleOwner
	) {
		if (GeoUtils.isValidLocation(currentLocation)) {
			// Each valid fix is cached before delivery, so a later call with useCachedForce can
			// reuse it.
			LocationCache.getInstance().setLocation(currentLocation);
			if (checkCoverage) {
				checkLocationCoverageAsync(locationRequestCode, currentLocation, removeLocationUpdates, showError, mLocationResultListener, lifecycleOwner);
			} else {
				deliverLocation(locationRequestCode, currentLocation, removeLocationUpdates, showError, Boolean.TRUE, mLocationResultListener, lifecycleOwner);
			}
		} else {
			// A null or invalid fix starts one fresh update through the settings check instead of
			// being delivered.
			requestSingleLocationUpdate(locationRequestCode, showError, mLocationResultListener, lifecycleOwner);
		}
	}

	private static void requestSingleLocationUpdate(
			final int locationRequestCode,
			final boolean showError,
			final LocationService.LocationResultListener mLocationResultListener,
			final LifecycleOwner lifecycleOwner
	) {
		final Context appContext = LifecycleHelper.getAppContext(lifecycleOwner);
		requestLocationWithSettings(showError, new LocationCallback() {
			@Override
			public final void onLocationResult(LocationResult locationResult) {
				try {
					// The callback removes itself first, so only the first result is handled even
					// if later steps throw.
					LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(this);
					FragmentActivity fragmentActivity = LifecycleHelper.getFragmentActivity(lifecycleOwner);
					if (fragmentActivity == null) {
						return;
					}
					// A null result ends here without any listener call.
					if (locationResult != null) {
						Location location = locationResult.getLastLocation();
						if (GeoUtils.isValidLocation(location)) {
							LocationCache.getInstance().setLocation(location);
							// removeLocationUpdates is false here, so if this fresh fix is outside
							// coverage it goes to onLocation instead of starting yet another
							// request. This ends the retry chain after one round.
							checkLocationCoverageAsync(locationRequestCode, location, false, showError, mLocationResultListener, fragmentActivity);
						} else {
							// If the fresh fix is also invalid, the GPS settings dialog is shown
							// and progress is ended.
							showGpsSettingsDialog(locationRequestCode, lifecycleOwner);
							if (showError) {
								mLocationResultListener.onFinished();
							}
						}
					}
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
		}, mLocationResultListener, appContext);
	}
}
