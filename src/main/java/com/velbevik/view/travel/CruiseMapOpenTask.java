/*
 * Checks a guide for the cruise map off the UI thread and acts on the outcome when the result
 * arrives. loadValidation marks guideId as the selected guide in the DAO and sets the map
 * manager's debug flag from whether that guide has a map package. It then loads map settings and
 * builds the guide's download state. onResult either starts a download or opens the itinerary map.
 * Both phases need a live, non-finishing activity, and an exception or a refused guide leaves a
 * null result, which onResult ignores.
 */
package com.velbevik.view.travel;

import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * Selects guideId and opens the cruise itinerary map. If the guide is incomplete, its download
 * starts instead.
 */
final class CruiseMapOpenTask extends BackgroundTask {
    final BaseMainMtripActivity activity;
    final String guideId;
    final int tripId;
    final int startDay;
    final boolean openExplorationMap;
    final int periodType;
    CruiseMapOpenTask(BaseMainMtripActivity baseMainMtripActivity, String guideId, int tripId, int startDay, boolean openExplorationMap, int periodType) {
        this.activity = baseMainMtripActivity;
        this.guideId = guideId;
        this.tripId = tripId;
        this.startDay = startDay;
        this.openExplorationMap = openExplorationMap;
        this.periodType = periodType;
    }

    @Override
    public Object compute() throws Exception {
        return loadValidation();
    }

    @Override
    public void onResult(Object result) {
        GuideValidation validation = (GuideValidation) result;
        super.onResult(validation);
        // Checked again here because the activity may have started finishing while compute was
        // running in the background.
        if (this.activity != null && !this.activity.isFinishing() && validation != null) {
            // An incomplete guide starts its download instead of opening the map.
            if (validation.isIncomplete()) {
                OfflineManager.launchDownload(this.activity, validation.guideName, false, this.tripId, false);
            } else {
                // Only the download path uses tripId; the map opens with fixed arguments, starting
                // with -1.
                ActivityNavigator.openCruiseItineraryMap(-1, false, true, false, this.activity);
            }
        }
    }

    private GuideValidation loadValidation() {
        try {
            // The selected guide and the debug flag are set before the exploration-map check. They
            // stay set even when that check then returns null.
            if (this.activity != null && !this.activity.isFinishing()) {
                Context applicationContext = this.activity.getApplicationContext();
                SuggestionDao db = SuggestionDao.getInstance(applicationContext);
                GuideQueries.setSelectedGuide(this.guideId, db);
                MapManager.setDebug(GuideQueries.hasMapPackage(this.guideId, db));
                // For an exploration-map open, a blank or "-1" guideId returns null, so nothing
                // happens in onResult.
                if (!this.openExplorationMap || (!TextUtils2.isBlank(this.guideId) && !"-1".equalsIgnoreCase(this.guideId))) {
                    MapManager.getInstance(applicationContext).loadSettings(applicationContext);
                    // The state is built for guideId with tripId, the same id that onResult later
                    // passes to launchDownload.
                    return OfflineManager.buildDownloadState(applicationContext, this.guideId, false, this.tripId, false, false);
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return null;
    }

}
