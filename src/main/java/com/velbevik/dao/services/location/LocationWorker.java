package com.velbevik.dao.services.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.velbevik.api.Client;
import com.velbevik.http.HttpResponse;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.util.CoordinateValidator;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Reports the last known location for the main trip while tracking is on and the current time
 * falls within the trip dates.
 */
public class LocationWorker extends Worker {
    public final static long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public final static long FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private LocationReportTask reportTask;


    public LocationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    @Override
    public final Result doWork() {
        try {
            Context context = getApplicationContext();

            // On Android 11 and later only background location lets the worker run; earlier, fine
            // or coarse location suffices.
            if (PermissionUtil.isAndroid11OrLater()) {
                if (!PermissionUtils.hasBackgroundLocation(context)) {
                    return Result.failure();
                }
            } else {
                if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    return Result.failure();
                }
            }


            AppSettings settings = AppSettings.getInstance(context);

            boolean needUpdate = false;

            boolean tracked = settings.getBoolean("HAS_TRACKING_ACTIVED", false);
            if (!tracked) {
                // With tracking off, pending work under the unique name is cancelled and nothing
                // is reported.
                cancelPendingWork(context);
            } else {
                long validIntervalMills = settings.getLong("KTTSSL", 0);
                // KTTSSL holds a time before which no check is made; 0 or less means check now. A
                // network connection is also required.
                boolean canCheckTripInterval = (validIntervalMills <= 0 || validIntervalMills < System.currentTimeMillis()) && CommonUtils.isNetworkConnected(context);
                if (canCheckTripInterval) {

                    long reportPerioid = settings.getLong("TEHTHrw131eRT", -1);
                    long elipsed;
                    // Reports are spaced at least five minutes apart: if the last success was 3
                    // minutes ago, nothing is sent this run.
                    if ((reportPerioid > 0) && (elipsed = System.currentTimeMillis() - reportPerioid) < FIVE_MINUTES_MILLIS) {
                        new StringBuilder(" Everything valid but we have to wait 5 minutes before report a new position elipsed time ")
                                .append(elipsed / 1000 / 60).append(" min ");
                    } else {

                        // Resetting to -1 lets the next run check again unless the trip start is
                        // stored below.
                        settings.putLong("KTTSSL", -1);

                        TripDetails trip = VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(context));
                        if (trip != null && VoyageQueries.isConfirmedOrEmptyStatus(trip.bookingStatus) && trip.allowTravellersTracking) {
                            // A restricted trip is tracked only when UTA equals 3; otherwise
                            // tracking is switched off.
                            if (trip.promptTravellersBeforeTracking && settings.getInt("UTA", 0) != 3) {
                                settings.putBoolean("HAS_TRACKING_ACTIVED", false);
                                cancelPendingWork(context);
                            } else if (trip.travelDates == null) {
                                settings.putBoolean("HAS_TRACKING_ACTIVED", false);
                                cancelPendingWork(context);
                            } else {

                                long currentTimeMills = System.currentTimeMillis();
                                long startTimeMills = trip.travelDates[0].getTime();
                                // One day is added so the whole last day counts: an end date at
                                // 00:00 on the 10th allows reports until 00:00 on the 11th.
                                long endTimeMills = trip.travelDates[1].getTime() + ONE_DAY_MILLIS;

                                // Before the trip starts its start time is stored, so runs until
                                // then skip the check.
                                if (startTimeMills > 0 && currentTimeMills <= startTimeMills) {
                                    settings.putLong("KTTSSL", startTimeMills);
                                } else if (startTimeMills > 0 && (currentTimeMills >= startTimeMills)

                                        && currentTimeMills <= endTimeMills

                                ) {
                                    // can send interval
                                    needUpdate = true;
                                }
                            }
                        } else {
                            settings.putBoolean("HAS_TRACKING_ACTIVED", false);
                            cancelPendingWork(context);
                        }
                    }
                }
            }

            // The location arrives asynchronously, so doWork returns before any report is sent.
            if (needUpdate) {
                LocationServices
                        .getFusedLocationProviderClient(context)
                        .getLastLocation().addOnCompleteListener(
                                new LocationWorkerCompleteListener(LocationWorker.this)
                        );
            }

            return Result.success();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            // Errors are logged and the run still reports success, so WorkManager does not retry
            // it.
            return Result.success();
        }

    }


    /**
     * Returns false when the worker is stopped or the location is null; a running report is
     * cancelled first, so only the latest location is sent.
     */
    boolean requestLocationReport(Location mLocation) {
        if (isStopped()) {
            return false;
        }
        if (reportTask != null) {
            if (!reportTask.isCancelled()) {
                reportTask.cancel(true);
            }
        }

        if (mLocation != null) {
            reportTask = new LocationReportTask(getApplicationContext());
            reportTask.execute(mLocation);
            return true;
        }

        return false;
    }

    private static void cancelPendingWork(Context context) {

        WorkManagerImpl.getInstance(context).cancelAllWorkByTag("LJS1268934");
    }

    static void onLastLocationComplete(LocationWorker worker, Task task) {
        // without a last known location a fresh one is requested
        if (!worker.isStopped() && task.isSuccessful() && !worker.requestLocationReport((Location) task.getResult())) {
            LocationReportListener listener = new LocationReportListener(worker);
            Context context = worker.getApplicationContext();
            LocationUtils.checkLocationSettings(new SingleLocationCallback(context, listener), context)
                    .addOnFailureListener(new LocationFallbackFailureListener(listener));
        }
    }

    /**
     * Queues the reports every five minutes (WorkManager raises this to its 15-minute floor) under
     * the unique name and tag that cancelPendingWork cancels; work already queued is kept.
     */
    public static void schedule(Context context) {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocationWorker.class, FIVE_MINUTES_MILLIS, TimeUnit.MILLISECONDS)
                    .addTag("LJS1268934").build();
            WorkManagerImpl.getInstance(context).enqueueUniquePeriodicWork("LJS1268934", ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    private static final class LocationReportTask extends AsyncTask<Location, Void, Void> {
        private final WeakReference<Context> contextRef;

        private LocationReportTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Location... params) {
            try {
                WeakReference<Context> ref = contextRef;
                if (ref == null || params == null || params.length <= 0) {
                    return null;
                }
                final Location location = params[0];

                Context context = ref.get();


                // Fixes without a timestamp or with invalid coordinates are not sent.
                if (location == null || location.getTime() < 1 || !CoordinateValidator.isValidCoordinate(location.getLatitude(), location.getLongitude())) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(" can't send to server invalid location ")
                            .append(location);

                } else {
                    AppSettings settings = AppSettings.getInstance(context);
                    try {

                        if (HttpResponse.isSuccessResponse(Client.sendLocation(
                                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                                location.getTime() / 1000, context
                        ))) {

                            new BundleBuilder()
                                    .putString("action", "lw")
                                    .putString("lw_response", "lw_o");
                            // Only a successful response records the report time used for the
                            // five-minute spacing in doWork.
                            settings.putLong("TEHTHrw131eRT", System.currentTimeMillis());
                        }

                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }


                }

                new ReportedLocation(context, location);


            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            return null;

        }
    }
}
