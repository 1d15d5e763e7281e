/*
 * Registers a persisted periodic JobScheduler job under id 1268935 and serves it. schedule checks
 * the pending jobs first and returns if that id is already there, so repeated calls keep the
 * existing job; otherwise it builds the job with period and network rules that depend on the
 * platform version. Each run cancels any SyncTask still held, checks MapManager.isOffline and
 * reports the work as finished. SyncTask does the same check off the main thread and then stores
 * the run time under LAST_TIME_EXECUTED.
 */
package com.velbevik.dao.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodic job scheduled by {@link #schedule(Context)}.
 */
public class TravelJobService extends JobService {

    private SyncTask syncTask;
    private static String lastExecutedKey = "LAST_TIME_EXECUTED";
    private static long syncInterval = TimeUnit.MINUTES.toMillis(3);

    public static void schedule(Context context) {
        if (context == null) {
            return;
        }

        // Without a scheduler service there is nothing to schedule against.
        if(context.getSystemService(Context.JOB_SCHEDULER_SERVICE) == null)
        {
            return;
        }

        JobScheduler scheduler;
        boolean found = false;

        scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(scheduler!= null)
        {
            // getPendingJob exists only from API 24, so older versions scan all pending jobs for
            // the id.
            if(Build.VERSION.SDK_INT<24)
            {
                List<JobInfo> jobs = scheduler.getAllPendingJobs();
                for (JobInfo info:jobs)
                {

                    // OR-ing with found keeps it true once any job has the id.
                    found = (info.getId()==1268935||found);
                }
            }
            else
            {
                found = (scheduler.getPendingJob(1268935)!=null);
            }
        }

        if(found)
        {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            JobInfo.Builder builder = new JobInfo.Builder(1268935, new ComponentName(context, TravelJobService.class));
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24, 15 minutes is the shortest period JobScheduler allows; before that,
                // the job repeats every 120000 ms, that is, every 2 minutes.
                builder.setPeriodic(TimeUnit.MINUTES.toMillis(15));
                builder.setTriggerContentMaxDelay(TimeUnit.MINUTES.toMillis(5));
            }
            else
            {
                builder.setPeriodic(120000L);
            }

            if (Build.VERSION.SDK_INT >= 26) {
                builder.setRequiresBatteryNotLow(true);
            }

            if (Build.VERSION.SDK_INT >= 24) {
                // NETWORK_TYPE_NOT_ROAMING was added in API 24; older versions accept any network.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
            }
            else
            {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }

            // A persisted job survives a reboot, which the platform permits only if the app holds
            // RECEIVE_BOOT_COMPLETED.
            builder.setPersisted(true);

            builder.setRequiresCharging(false);
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        cancelTask();
        getApplicationContext();
        MapManager.isOffline();
        // Returning false tells JobScheduler the work is done, so no wakelock is held for this
        // job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        cancelTask();
        // Returning false asks the scheduler not to retry this run.
        return false;
    }

    private void cancelTask() {
        if (syncTask != null && !syncTask.isCancelled()) {
            syncTask.cancel(true);
        }
    }

    /**
     * Stores the time of the last run.
     * @param context
     */
    public static void recordLastExecuted(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        // This is wall-clock milliseconds, so changing the device clock shifts the recorded value.
        appSettings.putLong(lastExecutedKey, System.currentTimeMillis());
    }

    /**
     * Background task that runs the sync and records the time of the run.
     */
    static final class SyncTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;

        @Override
        protected final Void doInBackground(Void... params) {
            return runSync();
        }

        private Void runSync() {
            try {
                // The weak reference lets the context be collected; an absent or cleared reference
                // ends the task without recording.
                if (contextRef == null) {
                    return null;
                }
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }
                try {
                    MapManager.isOffline();
                } catch (Throwable e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    // The time is recorded in finally, so a failing isOffline still counts as a
                    // run.
                    recordLastExecuted(context);
                }
            } catch(Exception e) {
                ExceptionReporter.logException(e, false);
            }
            return null;
        }
    }

    @Deprecated
    public static void noOp() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is START_STICKY, which asks the system to recreate the service if it is killed after a
        // start command.
        return 1;
    }
}
