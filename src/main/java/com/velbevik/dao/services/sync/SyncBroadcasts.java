/*
 * Helpers for travel sync. They reschedule the periodic travel job, resync a voyage's schedule
 * notifications, and send local broadcasts for a full refresh or a voyage change. The broadcasts
 * are sent on one action string.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;

public class SyncBroadcasts
{
    /**
     * Shared Intent: runSync broadcasts it and sendFullRefresh writes its extras onto this same
     * object.
     */
    private static final Intent broadcastIntent = new Intent("ba7.com.tahiti");

    /**
     * On both paths the job's last execution time is recorded and the job rescheduled. On the
     * failure path this sits in a finally, so it runs even if logging throws.
     */
    public static void runSync(AppSyncIntentService service, ProgressListener progressListener, Context context, boolean syncVoyages)
    {
        SuggestionDao.getInstance(context);

        try {
            TravelJobService.noOp();
            MapManager.isOffline();
        } catch (Throwable t) {
            try {
                ExceptionReporter.logException(t, false);
            } finally {
                TravelJobService.recordLastExecuted(context);
                TravelJobService.schedule(context);
            }

            // The follow-up work only runs after a failure of the calls above.
            if (syncVoyages && progressListener.isCancelled()) {
                VoyageSync.init();
            }

            PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");

            // Sends codes 502 and 16, then returns so the scheduling below is not repeated.
            service.broadcastWithCode(broadcastIntent, 502, 16);
            return;
        }

        TravelJobService.recordLastExecuted(context);
        TravelJobService.schedule(context);
    }

    /**
     * Compares the result of syncing the schedule's contextual_notifications with the stored
     * SCHEDULE_LNUD_ setting for the voyage, default 0; a difference starts the voyage action.
     * Example: voyage 7 reads key SCHEDULE_LNUD_7.
     */
    public static void rescheduleNotifications(Context context, int voyageId, DatabaseAccess db, org.json.JSONObject schedule)
    {
        final long lnud = AppSettings.getInstance(db.context).getLong(String.format(ImageUrls.locale, "SCHEDULE_LNUD_%d", voyageId), 0L);
        if(ScheduleNotifications.syncScheduleNotifications(db.context, voyageId, schedule.optJSONArray("contextual_notifications")) != lnud) {
            EventIntentService.startVoyageAction(context, voyageId);
        }
    }

    public static void sendFullRefresh(Context context)
    {
        Intent intent = broadcastIntent;
        intent.putExtra("fbMode", 122);
        intent.putExtra("rq_code", 16);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A fresh Intent on the same action keeps fbMode 8 and VOYAGE_ID off the shared intent used by
     * runSync and sendFullRefresh.
     */
    public static void sendVoyageUpdate(Context context, int voyageId) {
        Intent intent = new Intent("ba7.com.tahiti");
        intent.putExtra("fbMode", 8);
        intent.putExtra("VOYAGE_ID", voyageId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
