/*
 * Background task that computes a guide's download state off the UI thread and acts on it
 * afterwards. When the maps are ready it clears the stored scroll state, sets a settings flag and
 * opens the exploration map. When not every check passes it launches a download for that guide by
 * name.
 */
package com.velbevik.helpers;

import android.app.Activity;
import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;

public final class ActivityWaitLoader extends BackgroundTask {
   final Context context;
   final BaseMtripActivity activity;
   final String tripId;
   final int downloadMode;
   final int requestId;

   public ActivityWaitLoader(final BaseMtripActivity activity, final String tripId,
                     final int requestId, final Context context) {
      super();
      this.activity = activity;
      this.tripId = tripId;
      // Download mode is fixed at -1 for every instance and is passed both to the state build and
      // to the download launch.
      this.downloadMode = -1;
      this.requestId = requestId;
      this.context = context;
   }

   @Override
   public Object compute() throws Exception {
      Context appContext = activity.getApplicationContext();
      return OfflineManager.buildDownloadState(appContext, tripId, false,
              downloadMode, false, false);
   }

   @Override
   public void onResult(Object objResult) {
      final GuideValidation downloadState = (GuideValidation)objResult;
      try {
         if (activity == null || activity.isFinishing() || downloadState == null) {
            return;
         }
         if (downloadState.mapsReady) {
            ActivityUtils.isScrollStateStored(activity);
            AppSettings2.setFilterCityPoiTranslated(this.context);
            ActivityNavigator.openExplorationMap((Activity) activity);
         }
         // Checked independently of mapsReady, so both the map and a download can start from one
         // result.
         if (!downloadState.allChecksPassed()) {
            OfflineManager.launchDownload(activity, downloadState.guideName,
                    false, downloadMode, false);
         }
      } catch (Exception ignored) {
         ExceptionReporter.logException(ignored, false);
      }
   }
}
