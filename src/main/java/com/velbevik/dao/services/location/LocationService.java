package com.velbevik.dao.services.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.dao.services.BaseService;
import com.velbevik.location2.LocationCache;
import com.velbevik.services.GeofenceFailureListener;
import com.velbevik.services.GeofenceReloadListener;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.tahiti.R;

/**
 * Started service that keeps fused location updates running while a geofence flag is set, and goes
 * foreground when no client is bound and background location is not available.
 */
public class LocationService extends BaseService {

    private GeofenceManager geofenceHelper;

    private LocationRequest locationRequest;

    private FusedLocationProviderClient fusedLocationClient;

    private com.velbevik.services.GeofenceManager serviceGeofencer;


    private NotificationManager notificationManager;

    /**
     * Set on a configuration change so that the unbind it causes does not promote the service to
     * the foreground.
     */
    private boolean configurationChanging = false;

    private Location lastLocation = null;

    private boolean inForeground = false; //value asumed when service start from UI

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public final void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (locationResult != null) {
                try {
                    onNewLocation(locationResult.getLastLocation());
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        }
    };

    /**
     * The user flag is set before the intent is sent so that hasTrackingEnabled already holds when
     * onStartCommand runs.
     */
    public static void startWithRequestCode(int initialRequestCode, Context context) {
        GeofenceManager.setUserGeofenceEnabled(context, true);
        // onStartCommand matches 3992213 to re-register user geofences; the caller's code travels
        // in the VI extra.
        sendStartIntent(3992213, initialRequestCode, context);
    }

    private static void sendStartIntent(int requestCode, int requestCodeVi, Context context) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("LOCATION_SERVICE_REQUEST_CODE_VI", requestCodeVi);
        intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        intent.putExtra("IS_FROM_ACTIVITY", true);
        context.startService(intent);
    }

    /**
     * Request code 399221 makes onStartCommand clear the last registration point, so the next
     * qualifying fix registers geofences again.
     */
    public static void startWithGeofenceReset(Context context) {
        GeofenceManager.setGeofenceActive(context, true);
        int resetGeofecnerRequestCode = 399221;
        sendStartIntent(resetGeofecnerRequestCode, -1, context);
    }

    public static void startFromActivity(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("IS_FROM_ACTIVITY", true);
        context.startService(intent);
    }

    /**
     * The active flag is cleared first; the configuration intent then stops the service unless the
     * user flag is still set.
     */
    public static void stopTracking(Context context) {
        GeofenceManager.setGeofenceActive(context, false);

        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("fbMode", 1253256);
        context.startService(intent);
    }

    /**
     * Clears only the user flag; the configuration intent keeps the service alive only while the
     * active flag is set.
     */
    public static void startTracking(Context context) {
        GeofenceManager.setUserGeofenceEnabled(context, false);

        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("fbMode", 1253256);
        context.startService(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        stopForeground(true);
        configurationChanging = false;
        inForeground = false;
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        geofenceHelper = new GeofenceManager(context);
        serviceGeofencer = new com.velbevik.services.GeofenceManager(context);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        notificationManager = NotificationHelper.createChannel(context.getString(R.string.Update), "UPDATE_CHANNEL_2", false, context);

        // Fixes arrive at most every 1 to 2 seconds and only after 15 m of movement.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setSmallestDisplacement(15.f);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getClass().getName();
        try {
            // Without any location permission nothing starts and the system does not recreate the
            // service.
            if (!PermissionUtils.hasAnyLocation(this)) {
                return START_NOT_STICKY;
            }

            boolean isConfiguringService = false;
            if (intent != null) {
                isConfiguringService = intent.getIntExtra("fbMode", -1) == 1253256;
            }
            // Configuration intents only decide whether the service stays alive: with tracking on
            // the intent is redelivered after a kill, otherwise the service stops.
            if (isConfiguringService) {
                boolean serviceActive = hasTrackingEnabled();

                if (serviceActive) {
                    return START_REDELIVER_INTENT;
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }

            int requestCode = -1;
            if (intent != null) {
                requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
            }

            if (requestCode == 3992213) {
                com.velbevik.services.GeofenceManager geofencer = serviceGeofencer;
                if (geofencer != null) {
                    int requestCodeVi = -1;
                    if (intent != null) {
                        requestCodeVi = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE_VI", -1);
                    }
                    Context context = getApplicationContext();
                    geofencer.getClass().getName();
                    try {
                        // The user flag is cleared before removal; GeofenceReloadListener gets
                        // the caller's code for the work after removal.
                        GeofenceManager.setUserGeofenceEnabled(context, false);
                        geofencer.geofencingClient.removeGeofences(geofencer.getPendingIntent())
                                .addOnSuccessListener(new GeofenceReloadListener(geofencer, requestCodeVi))
                                .addOnFailureListener(new GeofenceFailureListener(context));
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
            } else if (requestCode == 399221) {
                if (geofenceHelper != null) {
                    geofenceHelper.lastLocation = null;
                }
            }


            if (hasTrackingEnabled()) {
                // Updates are removed before being requested, so each start command restarts them
                // with the current request.
                fusedLocationClient.removeLocationUpdates(locationCallback);
                // onStartCommand runs on the main thread, so location callbacks arrive on the main
                // looper.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }

            boolean isFromActivity =
                    intent != null && intent.getBooleanExtra("IS_FROM_ACTIVITY", false);

            if (isFromActivity) {
                stopForeground(true);
                inForeground = false;
            } else {
                inForeground = true;
            }
            // A start from an activity means the UI is present; otherwise the service goes
            // foreground when background location is missing or on Android before 10.
            if (!isFromActivity) {
                if (!PermissionUtils.hasBackgroundLocation(getApplicationContext()) || PermissionUtil.isBeforeAndroid10()) {
                    // Id 147 is shared with the refresh in onNewLocation and the cancel in
                    // onDestroy.
                    startForeground(147, buildForegroundNotification());
                }
            }

            return hasTrackingEnabled() ? START_REDELIVER_INTENT : START_STICKY;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Updates are removed here; a new start of the service requests them again.
        stopLocationUpdates();

        locationRequest = null;
        if (geofenceHelper != null) {
            // Pending tasks are cancelled and context references dropped so the helpers hold
            // nothing of the destroyed service.
            if (geofenceHelper.updateTask != null)
                geofenceHelper.updateTask.cancel(true);
            geofenceHelper.pendingIntent = null;
            geofenceHelper.appContext = null;
            geofenceHelper = null;
        }

        if (serviceGeofencer != null) {
            if (serviceGeofencer.fetchTask != null)
                serviceGeofencer.fetchTask.cancel(true);
            serviceGeofencer.pendingIntent = null;
            serviceGeofencer.context = null;
            serviceGeofencer = null;
        }

        if (notificationManager != null) {
            notificationManager.cancel(147);
        }

        locationCallback = null;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configurationChanging = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);

        // An unbind caused by a configuration change leaves the service in the background; any
        // other unbind promotes it when tracking is on.
        if (!configurationChanging) {
            inForeground = true;
            if (!PermissionUtils.hasBackgroundLocation(getApplicationContext()) || PermissionUtil.isBeforeAndroid10()) {
                if (hasTrackingEnabled())
                    startForeground(147, buildForegroundNotification());
            }

        }

        // Returning true makes later binds go through onRebind instead of onBind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        configurationChanging = false;
        inForeground = false;

        super.onRebind(intent);
    }


    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * True when any location permission is granted and either the user flag or the active geofence
     * flag is set.
     */
    private boolean hasTrackingEnabled() {

        if (!PermissionUtils.hasAnyLocation(this)) return false;

        Context context = getApplicationContext();

        boolean isUsingLeoGeofenceService = GeofenceManager.isUserGeofenceEnabled(context);
        boolean isUsingAngGeofenceService = GeofenceManager.isGeofenceActive(context);
        return isUsingLeoGeofenceService || isUsingAngGeofenceService;
    }

    private Notification buildForegroundNotification() {
        Context context = getApplicationContext();
        String CHANNEL_ID = "LOC_CHANNEL_2";
        String CHANNEL_NAME = context.getString(R.string.Location_updates);
        NotificationHelper.createChannel(CHANNEL_NAME, CHANNEL_ID, false, context);

        Intent notificationIntent = new Intent(context, GuideContainerSplashScreenActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final String text = getString(R.string.Providing_location_based_push_notifications);

        NotificationCompat.Builder builder = NotificationHelper.newBuilder(CHANNEL_ID, context)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation);
        builder.setColor(ContextCompat.getColor(context, R.color.mainColor));
        builder = builder.setContentTitle(context.getString(R.string.Using_your_location))
                .setContentText(text);
        builder.setOngoing(true);
        // The notification is rebuilt on every fix while in the foreground, so it uses minimum
        // priority and no sound.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder = builder.setOnlyAlertOnce(true)
                .setSound((Uri) null);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();
        return notification;
    }


    @Override
    public void sendBroadcast(Intent intent) {
        // Broadcasts from this service go through LocalBroadcastManager and stay within the app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onNewLocation(Location newLocation) {
        getClass().getName();
        new StringBuilder("  onNewLocation ").append(newLocation);
        try {
            LocationCache.getInstance().setLocation(newLocation);
            // The previous fix is read before lastLocation is overwritten, since it gates the
            // geofence check below.
            Location oldLocation = lastLocation;
            if (inForeground) {
                notificationManager.notify(147, buildForegroundNotification());
            }
            lastLocation = newLocation;
            // Geofence work runs on the first fix and afterwards only after moving more than 10 m
            // from the previous fix.
            if (geofenceHelper != null && GeofenceManager.isGeofenceActive(getApplicationContext())
                    && (oldLocation == null || GeoUtils.distanceMeters(oldLocation.getLatitude(), oldLocation.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude()) > 10.0)) {
                GeofenceManager geofencer = geofenceHelper;
                geofencer.getClass().getName();
                try {
                    AppSettings settings = AppSettings.getInstance(geofencer.appContext);
                    if (settings.getBoolean("IS_GEOFENCE_ACTIVED", false) && !settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {
                        // The radius is at least 10 m; a stored 6 becomes 10, so the half-radius
                        // threshold above is never below 5 m.
                        float radius = Math.max(10.0F, settings.getFloat("GEOFENCE_RADIUS_KEY", (float) MapManager.obtain(geofencer.appContext).refreshInterval));
                        // geofences are registered again unless the last registration point is still within half the radius
                        if (!settings.getBoolean("IS_GEOFENCE_REGISTRED", false) || !(radius > 0.0F) || geofencer.lastLocation == null
                                || !(geofencer.lastLocation.distanceTo(newLocation) < radius / 2.0F)) {
                            // The issue flag is set before the asynchronous removal, so later
                            // fixes skip registration until the flag is cleared again.
                            settings.putBoolean("IS_GEOFENCE_AS_ISSUE", true);
                            geofencer.geofencingClient.removeGeofences(geofencer.getPendingIntent())
                                    .addOnSuccessListener(new GeofenceRegisterListener(geofencer, settings, newLocation))
                                    .addOnFailureListener(new com.velbevik.dao.services.location.GeofenceFailureListener(geofencer));
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
            // Updates stop as soon as both flags are off, without waiting for onDestroy.
            if (!hasTrackingEnabled()) {
                stopLocationUpdates();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public interface LocationResultListener extends OnSuccessListener<Location> {
        void onStarted();
        void onLocation(Location location);
        void onFinished();
    }
}
