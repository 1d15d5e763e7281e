/*
 * Pushes locally collected corrections, suggestions, ratings and reviews to the server and
 * refreshes guide content. syncAll queues the uploads as tasks on the sync service, runs the
 * queue, and broadcasts a status code when the service reports cancellation. updateContent does
 * the same uploads inline with progress reports, then can import the guide index and refresh POI
 * pictures. Once the database is open, the user update time is written on every exit from its main
 * try block.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;

import com.velbevik.api.SuggestionUploader;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.io.File;
import java.util.ArrayList;

public class ContentSync
{
    /**
     * Enqueues POI corrections, then picture corrections, then suggestions, ratings and reviews
     * for each city SKU. Nothing is uploaded until runQueuedTasks at the end executes the queue.
     */
    public static void syncAll(AppSyncIntentService service)
    {
        SuggestionUploader uploader = service.getSyncHelper();
        // The single uploader is marked running before any task is queued, and every task below
        // captures this same object.
        uploader.running = true;

        SuggestionDao db = SuggestionDao.getInstance(service.getApplicationContext());
        // The returned instance is discarded; the call comes before the static
        // AppSettings2.appName is read on the next line.
        AppSettings2.getInstance(service.getApplicationContext());

        // Each city SKU listed for the app name gets three upload tasks in the loop below.
        ArrayList<String> guides = CityQueries.listCitySkus(db, AppSettings2.appName);

        service.enqueueTask(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                succeeded = uploader.sendPoiCorrections();
                succeeded = true;
            }
        });

        service.enqueueTask(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                succeeded = uploader.sendPictureCorrections();
                succeeded = true;
            }
        });

        for (String guide: guides) {
            // Enqueueing stops once the service is stopped, and tasks already queued remain in the
            // queue.
            if (service.isStopped()) {
                break;
            }

            service.enqueueTask(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    succeeded = uploader.sendSuggestions(guide);
                    succeeded = true;
                }
            });

            service.enqueueTask(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    succeeded = uploader.sendPoiRatings(guide);
                    succeeded = true;
                }
            });

            service.enqueueTask(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    succeeded = uploader.sendPoiReviews(guide);
                    succeeded = true;
                }
            });
        }

        // The returned count selects the status broadcast below.
        int runQueuedTasks = service.runQueuedTasks();

        // A status is broadcast only on cancellation: a count of -1 sends 122, 0 sends 125, and
        // any other value sends 121. Each is sent with -1 as the second argument.
        if (service.isCancelled()) {
            if(runQueuedTasks != -1) {
                if(runQueuedTasks == 0) {
                    service.broadcastStatus(125, -1);
                } else {
                    service.broadcastStatus(121, -1);
                }
            } else {
                service.broadcastStatus(122, -1);
            }
        }
    }

    /**
     * Each progress report passes a two-value array. The first value starts at 18, grows by 5 per
     * city SKU and by 20 before an import. The second is a running step number. Returns false if
     * the database cannot be opened, the import fails or throws, or any other Throwable escapes.
     */
    public static boolean updateContent(GuideValidation guideValidation, Context context, ProgressListener progressListener, boolean importRootGuide, boolean checkUpdate)
    {
        int completedSteps = 18;
        int stepNumber;
        AppSettings appSettings;
        SuggestionDao db;
        SuggestionUploader uploader;
        StoragePaths storagePaths;

        appSettings = AppSettings.getInstance(context);

        // Failure here logs and returns before the try whose finally block writes the update time.
        try {
            db = SuggestionDao.getInstance(context);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, true);
            return false;
        }

        try {
            String msg = context.getString(R.string.Updating_Content);

            progressListener.reportProgress(new double[] {18.0, 0}, msg, guideValidation);

            // Content updated within the last day is left alone unless an update check is forced.
            if (!checkUpdate && DateUtil.daysBetweenAbs(GuideQueries.getLatestUpdateTime(db, guideValidation.guideName), System.currentTimeMillis()) <= 1.0) {
                return true;
            }

            // Uploads run only when the guide is not a valid city; a valid city goes straight to
            // step number 1.
            if (!guideValidation.isValidCity()) {
                uploader = new SuggestionUploader(db, context);
                uploader.running = true;

                progressListener.reportProgress(new double[] {18.0, 1}, msg, guideValidation);

                storagePaths = StoragePaths.getInstance(context);
                File pdfDir = new File(storagePaths.pdfDir);

                // The whole PDF directory and its contents are removed before any upload starts.
                FileUtil.deleteRecursively(pdfDir);

                progressListener.reportProgress(new double[] {18.0, 2}, msg, guideValidation);
                uploader.sendPictureCorrections();

                progressListener.reportProgress(new double[] {18.0, 3}, msg, guideValidation);
                uploader.sendPoiCorrections();

                progressListener.reportProgress(new double[] {18.0, 4}, msg, guideValidation);

                ArrayList<String> guides = CityQueries.listCitySkus(db, guideValidation.guideName);
                // Example: with 3 SKUs the first progress value becomes 18 + 3 * 5 = 33.
                completedSteps += guides.size() * 5;

                progressListener.reportProgress(new double[] {completedSteps, 5}, msg, guideValidation);

                // Steps 1 to 5 were reported above, so per-SKU steps continue from 6 and advance
                // by one before each of the three uploads.
                stepNumber = 6;

                for (String guide : guides) {
                    if (!progressListener.isCancelled() || !CommonUtils.isNetworkConnected(context)) {
                        break;
                    }

                    progressListener.reportProgress(new double[] {completedSteps, stepNumber++}, msg, guideValidation);
                    uploader.sendSuggestions(guide);
                    if (!progressListener.isCancelled() || !CommonUtils.isNetworkConnected(context)) break;

                    progressListener.reportProgress(new double[] {completedSteps, stepNumber++}, msg, guideValidation);
                    uploader.sendPoiRatings(guide);

                    if (!progressListener.isCancelled() || !CommonUtils.isNetworkConnected(context)) {
                        break;
                    }

                    progressListener.reportProgress(new double[] {completedSteps, stepNumber++}, msg, guideValidation);

                    uploader.sendPoiReviews(guide);

                }
            } else {
                stepNumber = 1;
            }

            // With ipChecked set, the method returns before any import or picture refresh, but the
            // finally block still records the update time.
            if (guideValidation.ipChecked) {
                return true;
            }


            if (importRootGuide) {
                try {
                    IndexImporter imp = IndexImporter.getInstance(context);
                    boolean importSucceeded;

                    // A blank guide name or a valid city counts as a successful import with no
                    // work done.
                    if (TextUtils2.isBlank(guideValidation.guideName) || guideValidation.isValidCity()) {
                        importSucceeded = true;
                    } else {
                        // Example: 33 becomes 53. The report takes the next step number and
                        // importIndex receives the one after it.
                        completedSteps += 20;

                        progressListener.reportProgress(new double[] {completedSteps, stepNumber++}, msg, guideValidation);

                        // The import gets the device language, guide name, import directory,
                        // offline state and flags from the validation, with numbersUpdated
                        // inverted.
                        importSucceeded = guideValidation.isValidCity() || imp.importIndex(
                                new String[]{appSettings.locale.getLanguage()},
                                guideValidation.guideName, StoragePaths.getInstance(context).getImportDir(),
                                guideValidation.ipChecked, MapManager.isOffline(),
                                guideValidation.forceEnabled, !guideValidation.numbersUpdated,
                                guideValidation, progressListener,
                                new double[]{completedSteps, stepNumber++});
                    }

                    if (!importSucceeded) {
                        return false;
                    }

                    progressListener.reportProgress(new double[] {completedSteps, stepNumber}, msg, guideValidation);

                    if (importSucceeded) {
                        Picture.updatePoiPictures(db);
                    }

                } catch(Exception e){
                    ExceptionReporter.logException(e, false);
                    return false;
                }
            }

            MapManager.isOffline();
            // Both array values are the same total in the final report.
            progressListener.reportProgress(new double[] {completedSteps, completedSteps}, msg, guideValidation);

            return true;

        } catch (Throwable t) {

            ExceptionReporter.logException(t, true);

            return false;

        } finally {
            // The time is stored in seconds whether the run succeeded or not; a failure while
            // writing it is logged and gives false.
            try {
                GuideQueries.setUserUpdateTime(System.currentTimeMillis() / 1000L, guideValidation.guideName, db);
            } catch (Throwable t) {
                ExceptionReporter.logException(t, true);
                return false;
            }
        }
    }

    public static boolean isAvailable() {
        return true;
    }


}
