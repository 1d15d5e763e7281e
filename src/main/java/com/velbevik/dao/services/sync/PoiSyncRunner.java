/*
 * Two runners, each of which queues work on AppSyncIntentService and drains the queue
 * synchronously with a shared fixed Intent. If the service then reports cancellation, each
 * broadcasts a code chosen from the queue status, tagged 14 for the POI sync and 12 for the trip
 * sync. The POI task fetches the user's favorites JSON and stores its user POIs through
 * SyncTasks.savePoiDescriptions in one transaction. It then flags each favorite in a second
 * transaction. The trip sync hands the service to TripSyncHelper to queue picture uploads, then
 * adds a task whose success depends on the favorites sync.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;

import com.velbevik.api.UserDataApi;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.trip.TripSyncHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PoiSyncRunner {
    private static final Intent syncIntent = new Intent("ba9.com.tahiti");

    public static void runPoiSync(final AppSyncIntentService service) {
        service.enqueueTask(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                try {
                    Context context = service.getApplicationContext();
                    DatabaseAccess db = SuggestionDao.getInstance(service.getApplicationContext());
                    JSONObject favorites = UserDataApi.getFavorites(context);
                    // A null reply means there is nothing to import, so the task returns before
                    // opening any transaction.
                    if (favorites == null) {
                        return;
                    }

                    // The finally block closes the transaction even when saving throws.
                    db.beginTransaction();
                    try {
                        // With no listener, savePoiDescriptions walks the whole array with no
                        // cancellation checks and no progress reports. Offset 1 and progress 0
                        // only fill its progress pair.
                        SyncTasks.savePoiDescriptions(favorites.optJSONArray("user_pois"), 1, 0, null, db);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    JSONArray favoritesArr = favorites.optJSONArray("favorites");
                    if (favoritesArr != null && favoritesArr.length() > 0) {
                        db.beginTransaction();
                        try {
                            for (int i = 0; i < favoritesArr.length(); i++) {
                                JSONObject item = favoritesArr.getJSONObject(i);
                                int poiId = item.optInt("poi_id");
                                // A positive poi_id marks the favorite by POI id. Any other entry,
                                // including one with no poi_id (optInt reads that as 0), is marked
                                // by its user_poi_id share id.
                                if (poiId > 0) {
                                    Poi.markFavorite(db, poiId);
                                } else {
                                    Poi.markFavoriteByShareId(db, item.optInt("user_poi_id"));
                                }
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as getJSONObject on a non-object entry, is logged here and
                    // ends the task without rethrowing.
                    ExceptionReporter.logException(e, false);
                }
            }
        });
        int status = service.processQueue(syncIntent, true);
        if (service.isCancelled()) {
            switch (status) {
                case -1:
                    service.broadcastWithCode(syncIntent, 122, 14);
                    break;
                case 0:
                    service.broadcastWithCode(syncIntent, 125, 14);
                    break;
                default:
                    service.broadcastWithCode(syncIntent, 121, 14);
                    break;
            }
        }
    }

    public static void runTripSync(final AppSyncIntentService service) {
        // The service is handed to TripSyncHelper so it can queue picture uploads before the
        // favorites task is added.
        TripSyncHelper.queuePictureUploads(SuggestionDao.getInstance(service.getApplicationContext()), service);
        service.enqueueTask(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                int result = TripSyncHelper.syncFavorites(SuggestionDao.getInstance(service.getApplicationContext()), service.getApplicationContext());
                // Only a result of exactly 1 counts as success.
                succeeded = result == 1;
            }
        });
        int status = service.processQueue(syncIntent, true);
        if (service.isCancelled()) {
            switch (status) {
                case -1:
                    service.broadcastWithCode(syncIntent, 122, 12);
                    break;
                case 0:
                    service.broadcastWithCode(syncIntent, 125, 12);
                    break;
                default:
                    service.broadcastWithCode(syncIntent, 121, 12);
                    break;
            }
        }
    }
}
