/*
 * Static launchers that build an Intent aimed at AppSyncIntentService, fill it with an action code
 * and flag extras, and hand it to AppSyncIntentService.startSync. Apart from startBackgroundCheck,
 * each launcher catches any exception and passes it to ExceptionReporter without rethrowing, so
 * callers never see a failure. startBackgroundCheck first asks Journal on a background thread
 * whether journal data exists, and only then goes through startSyncWithOptions.
 * startSyncWithOptions also returns quietly when the context is null or no network is connected.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.Journal;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class SyncLauncher {

    public static void startSync(Context context, int syncAction) {
        try {
            Intent intent = new Intent(context, AppSyncIntentService.class);
            intent.putExtra("action", syncAction);
            AppSyncIntentService.startSync(context, intent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Pictures take precedence over allData. With downloadPictures true, four download flags are
     * set and allData is ignored. With only allData true, just DL_DOCUMENT is set. With both
     * false, none of these four flags is added. voy_id is always -1.
     */
    public static void startFullDownload(boolean allData, boolean downloadPictures, boolean forceDownload, boolean forceAllGuides, Context context) {
        try {
            Intent intent = new Intent(context, AppSyncIntentService.class);
            intent.putExtra("action", 16);
            intent.putExtra("FORCE_DL_ALL_GUIDE", forceAllGuides);
            intent.putExtra("voy_id", -1);
            intent.putExtra("voy_id1", false);
            intent.putExtra("FORCE_DL", forceDownload);
            if (downloadPictures) {
                intent.putExtra("DL_EXPENSE", true);
                intent.putExtra("DL_JOURNAL", true);
                intent.putExtra("DL_DOCUMENT", true);
                intent.putExtra("dl_pic", true);
            } else if (allData) {
                intent.putExtra("DL_DOCUMENT", true);
            }
            AppSyncIntentService.startSync(context, intent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void startBackgroundCheck(final Context context) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            // Fixed at false, so the follow-up sync started from this check never asks for
            // pictures.
            final boolean downloadPictures = false;

            @Override
            public final void onResult(Object result) {
                // The Boolean returned by compute arrives here, and the check goes through
                // TextUtils2.toBoolean instead of unboxing it directly.
                Boolean hasData = (Boolean) result;
                super.onResult(hasData);
                if (TextUtils2.toBoolean(hasData)) {
                    // Runs only when journal data was found: action 0, no pictures, journal sync
                    // on.
                    startSyncWithOptions(0, downloadPictures, true, context);
                }
            }

            @Override
            public final Object compute() throws Exception {
                return Journal.hasJournalData(context);
            }
        });
    }

    public static void startSyncWithOptions(int syncAction, boolean downloadPictures, boolean syncJournal, Context context) {
        // A null context or a missing network ends the call before any Intent is built, so nothing
        // is queued and nothing is logged.
        if (context == null) return;
        try {
            if (!CommonUtils.isNetworkConnected(context)) return;
            Intent intent = new Intent(context, AppSyncIntentService.class);
            intent.putExtra("action", syncAction);
            intent.putExtra("dl_pic", downloadPictures);
            intent.putExtra("au_sync_j", syncJournal);
            AppSyncIntentService.startSync(context, intent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void startDefaultSync(Context context) {
        startSyncWithOptions(10, false, true, context);
    }

    public static void startImport(Context context, boolean useGingerbread, boolean useKitNew, String kitNewSk2) {
        try {
            Intent intent = new Intent(context, AppSyncIntentService.class);
            // COUNTER and action_import are always set to true. The three other values are passed
            // through exactly as the caller gave them.
            intent.putExtra("action", 3);
            intent.putExtra("GINGERBREAD", useGingerbread);
            intent.putExtra("KITNEW", useKitNew);
            intent.putExtra("KITNEWSK2", kitNewSk2);
            intent.putExtra("COUNTER", true);
            intent.putExtra("action_import", true);
            AppSyncIntentService.startSync(context, intent);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
