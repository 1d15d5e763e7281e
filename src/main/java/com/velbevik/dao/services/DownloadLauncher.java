/*
 * Builds Intents for DownloadIntentService that carry an integer action code and flags: 3 for a
 * download, 2 for an import and 232 for a speed download. The download goes out through
 * startService and then starts a sync with code 4; the other two pass through
 * DownloadIntentService.launch.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;

public final class DownloadLauncher {

    public static void startDownload(Context context, boolean ncpSpeedBigHackS55MicPhone) {
        // A null context returns at once; any failure while building or starting the Intent is
        // logged and dropped.
        if (context == null) {
            return;
        }
        Intent intent;
        try {
            intent = new Intent(context, DownloadIntentService.class);
            intent.putExtra("action", 3);
            // getInstance runs before the static appName is read; its result is not kept.
            AppSettings2.getInstance(context);
            intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", AppSettings2.appName);
            intent.putExtra("BCD_NCP_SPEED_BIG_HACK_S55_MIC_PHONE", ncpSpeedBigHackS55MicPhone);
            context.startService(intent);
            SyncLauncher.startSync(context, 4);
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void startImport(Context context, String appName, boolean hasNCP, int technology, boolean import1Mtp, boolean import2Mtp) {
        // Unlike startDownload, this method has no null check or catch, so errors reach the
        // caller.
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra("action", 2);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", appName);
        intent.putExtra("BCD_DL_NCP", hasNCP);
        intent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", technology);
        intent.putExtra("action_import", import1Mtp);
        intent.putExtra("action_importd2", import2Mtp);
        DownloadIntentService.launch(context, intent);
    }

    public static void startSpeedDownload(boolean needDownload, boolean hasNCP, Context context) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra("action", 232);
        intent.putExtra("action_import", needDownload);
        intent.putExtra("BCD_NCP_SPEED_BIG_HACK_S554_MIC_PHONE", hasNCP);
        DownloadIntentService.launch(context, intent);
    }
}
