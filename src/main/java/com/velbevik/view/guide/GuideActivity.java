/*
 * Hosts the guide screen. On init it logs an analytics view, tags crash reports with the app name
 * and locale language, and inflates the guide layout. The layout holds the fragment with id
 * guideFragment. When a sync finishes, or an activity started with request code 309 returns, that
 * fragment's loader is restarted. A failure there is logged rather than thrown. exitFlow ends by
 * finishing the activity.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialogs.SyncProgressDialog;
import com.tahiti.R;

public class GuideActivity extends BaseMtripActivity implements SyncProgressDialog.SyncCompleteListener {

    @Override
    public final String getScreenName() {
        return "Guide";
    }

    @Override
    public final void onSyncDone() {
        refreshGuideFragment();
    }

    private void refreshGuideFragment() {
        // A missing fragment or one of another type throws here and is caught below, so a refresh
        // never crashes the activity.
        try {
            ((GuideActivityFragment) getSupportFragmentManager().findFragmentById(R.id.guideFragment)).restartLoader();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void exitFlow() {
        getApplicationContext();
        MapManager.isOffline();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are left to the superclass.
        if (requestCode == 309) {
            try {
                refreshGuideFragment();
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }

    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        Context context = getApplicationContext();
        AnalyticsReporter.logActivityView("Guide");

        String TAG = getClass().getName();
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Loaded first so that appName is filled before it is written as a crash key.
            AppSettings2.load(context);
            crashlytics.setCustomKey("current", AppSettings2.appName);
            crashlytics.setCustomKey("language", AppSettings.getLocale(context).getLanguage());
        } catch (Exception e) {
            // Crash report keys are optional; ignore failures
        }
        // The layout is set after the crash-key block, so it inflates even when that block fails.
        setContentView(R.layout.guide_activity);
    }


}
