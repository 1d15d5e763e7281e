/*
 * Prepares an organized trip's guide state off the UI thread, then hands navigation to a second
 * task. loadValidation clears the selected guide, loads map settings and builds the download state
 * for the "ghost_city" guide with itemId. onResult starts TripStateOpenTask with whatever guide
 * name came back, then starts a download when the validation reports a failed check. An exception
 * in either phase is logged and ends that phase.
 */
package com.velbevik.view.travel;

import android.content.Context;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;

/**
 * Builds the download state for the "ghost_city" guide with the selected guide cleared. It then
 * opens the view viewId through TripStateOpenTask and downloads if any check fails.
 */
final class OrganizedTripOpenTask extends BackgroundTask {
    final int itemId;
    final int startDay;
    final int endDay;
    final boolean openExplorationMap;
    final int periodType;
    final String destinationName;
    final GuideVoyageActivity activity;
    final Context applicationContext;
    final int viewId;

    /**
     * startDay is passed on to TripStateOpenTask, which stores it as tripId.
     */
    OrganizedTripOpenTask(int itemId, int startDay, int endDay, boolean openExplorationMap, int periodType, String destinationName, GuideVoyageActivity guideVoyageActivity, Context context, int viewId) {
        this.itemId = itemId;
        this.startDay = startDay;
        this.endDay = endDay;
        this.openExplorationMap = openExplorationMap;
        this.periodType = periodType;
        this.destinationName = destinationName;
        this.activity = guideVoyageActivity;
        this.applicationContext = context;
        this.viewId = viewId;
    }

    @Override
    public Object compute() throws Exception {
        return loadValidation();
    }

    @Override
    public void onResult(Object result) {
        GuideValidation validation = (GuideValidation) result;
        super.onResult(validation);
        try {
            // Once the activity is finishing, neither the follow-up task nor the download starts.
            if (this.activity.isFinishing()) {
                return;
            }
            // This runs even when validation is null. TripStateOpenTask then stores state for a null
            // guide name.
            AsyncRunner.runInBackground(new TripStateOpenTask(validation != null ? validation.guideName : null, this.activity, this.viewId, this.startDay));
            // The follow-up task is queued before this check, so navigation and a download can
            // both go ahead for the same guide.
            if (validation != null && !validation.allChecksPassed()) {
                OfflineManager.launchDownload(this.activity, validation.guideName, false, this.itemId, false);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    private GuideValidation loadValidation() {
        try {
            // Only a negative itemId is refused here; 0 continues.
            if (this.itemId < 0) {
                return null;
            }
            // The selected guide is set to an empty string before the state is built. The DAO uses
            // the activity's application context, while the map settings use the context passed to
            // the constructor.
            GuideQueries.setSelectedGuide("", SuggestionDao.getInstance(this.activity.getApplicationContext()));
            MapManager.getInstance(this.applicationContext).loadSettings(this.applicationContext);
            // itemId is the trip id for the download state, the same id that onResult passes to
            // launchDownload.
            return OfflineManager.buildDownloadState(this.applicationContext, "ghost_city", false, this.itemId, false, false);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }


}
