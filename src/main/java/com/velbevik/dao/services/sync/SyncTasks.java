/*
 * Static steps for guide downloads and user POI imports. Each sync method fetches or imports one
 * kind of data for the guide named in a GuideValidation, logs the outcome to AnalyticsReporter,
 * and returns a boolean. savePoiDescriptions and saveDescriptions store POIs and upsert their HTML
 * descriptions into ZDESCRIPTION keyed on the share id; savePoiDescriptions also rebuilds
 * ZUSER_POI_RELATIONS. Failures are logged through ExceptionReporter instead of being thrown. The
 * one exception is syncPictures, which rethrows throwables that are not Exceptions.
 * loadDefaultSize reads a bundled asset.
 */
package com.velbevik.dao.services.sync;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.HttpDownloader;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cdn.Validatable;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.entity.UserPoi;
import com.velbevik.dao.query.UserPoiRelations;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleText;
import com.velbevik.model.Picture;
import com.velbevik.poi.PlanBase;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.weather.WeatherProvider;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public final class SyncTasks {

    /**
     * The header image name for the guide comes from StoragePaths. The same name is used both to
     * resolve the remote URL and as the file name inside the graphics directory. The finally block
     * logs the result as Wallpaper_ plus the guide name.
     */
    public static boolean syncWallpaper(GuideValidation validation, Validatable task, Context context) {
        boolean success = false;
        try {
            String remoteUrl = InAppConfigLoader.resolveUrl(StoragePaths.getInstance(context).headerImageFor(validation.guideName), "graphics", context);
            String imageName = StoragePaths.getInstance(context).headerImageFor(validation.guideName);
            HttpDownloader.isResponseOk(remoteUrl, StoragePaths.getInstance(context).getGraphicsDir() + "/" + imageName, context);
            success = true;
        } catch (Exception e) {
            success = true;
            ExceptionReporter.logException(e, false);
        } finally {
            AnalyticsReporter.logDownloadResult("Wallpaper_" + validation.guideName, success, task.isCancelled(), null, context);
        }
        return success;
    }

    /**
     * Each entry becomes a Poi carrying its city, share and category ids. Its pictures are
     * deleted, it is saved locally, its description is upserted or removed, and its relations may
     * be rebuilt. When a listener is present, every processed entry reports the pair [offset,
     * progress] and then increments progress; for example, offset 1 and progress 0 report [1,0],
     * then [1,1].
     */
    public static void savePoiDescriptions(JSONArray poiArray, int offset, int progress, ProgressListener listener, DatabaseAccess db) {
        if (poiArray == null) return;
        try {
            ContentValues values = new ContentValues();
            String status = db.context.getString(R.string.Extracting_data);
            int total = poiArray.length();
            // One array is reused for every report, so a listener that keeps a reference to it
            // sees it overwritten by later entries.
            double[] progressPair = new double[]{(double) offset, (double) progress};

            // the listener returning true lets the import go on
            for (int i = 0; i < total && (listener == null || listener.isCancelled()); i++) {
                // optJSONObject returns null for a non-object entry, which makes the next line
                // throw. The outer catch then logs the error and stops the rest of the import.
                JSONObject poiObj = poiArray.optJSONObject(i);
                int categoryId = poiObj.optInt("category_id");
                int shareId = poiObj.optInt("id");

                Poi poi = new Poi(poiObj);
                poi.cityId = poiObj.optInt("city_id");
                poi.shareId = shareId;
                poi.categoryId = categoryId;

                Picture.deleteForPoi(poi, db);
                Poi.saveLocal(poi, false, false, db.context);

                String descriptionHtml = poiObj.optString("description");
                // values is shared across entries, so it is cleared first. Otherwise a ZCREATEDAT
                // left from an earlier insert would leak into this row.
                values.clear();
                if (!TextUtils2.isBlank(descriptionHtml)) {
                    values.put("ZTEXTHTML", descriptionHtml);
                    TextUtils2.isBlank("en");
                    values.put("ZLANGUAGE", "en");
                    values.put("zpoiidshare", shareId);
                    SuggestionDao.setUpdatedNow(values);

                    // The row is matched on the share id. When no row is updated, a creation time
                    // in seconds is added and the row is inserted; for example, a clock of 12345
                    // ms gives 12.
                    int updated = db.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + shareId, values);
                    if (updated <= 0) {
                        values.put("ZCREATEDAT", System.currentTimeMillis() / 1000L);
                        db.insertRecord("ZDESCRIPTION", values);
                    }
                } else {
                    // A blank description calls ArticleText.deleteForPoi keyed only on the share
                    // id, with the other two ids passed as -1.
                    ArticleText.deleteForPoi(-1, -1, shareId, null, db);
                }

                JSONArray userRelations = poiObj.optJSONArray("user_poi_relations");
                if (userRelations != null) {
                    int relationCount = userRelations.length();
                    // Old relations for this share id are deleted first, so the JSON list replaces
                    // them entirely. Each model_id is stored at the 1-based position j + 1. When
                    // user_poi_relations is absent, existing relations stay untouched.
                    db.delete("ZUSER_POI_RELATIONS", "ZPOI_SHARE_ID=" + String.valueOf(shareId));
                    for (int j = 0; j < relationCount && (listener == null || listener.isCancelled()); j++) {
                        JSONObject relationObj = userRelations.optJSONObject(j);
                        UserPoiRelations.insertRelation(shareId, relationObj.optInt("model_id"), j + 1, db);
                    }
                }

                if (listener != null) {
                    progressPair[0] = offset;
                    progressPair[1] = progress;
                    listener.reportProgress(progressPair, status, null);
                    progress++;
                }
            }
        } catch (Throwable error) {
            // The error is swallowed here, so entries saved before it stay saved. A caller holding
            // a transaction, such as PoiSyncRunner, still reaches setTransactionSuccessful.
            ExceptionReporter.logException(error, false);
        }
    }

    /**
     * Runs the same description upsert as savePoiDescriptions, but for UserPoi objects saved
     * through IndexImporter.saveOptionally. It calls commit after every entry and has no progress,
     * cancellation or relation handling.
     */
    public static void saveDescriptions(UserPoi[] poiArray, int unused, DatabaseAccess db) {
        if (poiArray == null) return;
        try {
            ContentValues values = new ContentValues();
            db.context.getString(R.string.Extracting_data);
            int i = 0;
            while (i < poiArray.length) {
                UserPoi userPoi = poiArray[i];
                // A UserPoi without a share id takes its id as the share id, and its id becomes -1
                // before saving.
                if (userPoi.shareId <= 0) {
                    userPoi.shareId = userPoi.id;
                    userPoi.id = -1;
                }
                IndexImporter.getInstance(db.context).saveOptionally(userPoi, false);

                String descriptionHtml = userPoi.description;
                values.clear();
                if (!TextUtils2.isBlank(descriptionHtml)) {
                    values.put("ZTEXTHTML", descriptionHtml);
                    TextUtils2.isBlank("en");
                    values.put("ZLANGUAGE", "en");
                    values.put("zpoiidshare", userPoi.shareId);
                    SuggestionDao.setUpdatedNow(values);

                    int updated = db.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + userPoi.shareId, values);
                    if (updated <= 0) {
                        values.put("ZCREATEDAT", System.currentTimeMillis() / 1000L);
                        db.insertRecord("ZDESCRIPTION", values);
                    }
                } else {
                    ArticleText.deleteForPoi(-1, -1, userPoi.shareId, null, db);
                }

                IndexImporter.getInstance(db.context).commit();
                i++;
            }
        } catch (Throwable error) {
            ExceptionReporter.logException(error, false);
        }
    }

    /**
     * A null validation counts as success and skips analytics. For a validation whose isValidCity
     * is false, the index import runs with the device language, the import directory and a [20, 1]
     * progress pair. A failed import records the detail " 2: " plus the validation text.
     */
    public static boolean syncDatabase(GuideValidation validation, PlanBase plan, Context context) {
        String detail = "";
        if (validation == null) return true;
        boolean success = true;
        AppSettings settings = AppSettings.getInstance(context);
        try {
            IndexImporter importer = IndexImporter.getInstance(context);
            if (!validation.isValidCity()) {
                String[] languages = new String[]{settings.locale.getLanguage()};
                boolean importSuccess = importer.importIndex(languages, validation.guideName, StoragePaths.getInstance(context).getImportDir(), validation.ipChecked, MapManager.isOffline(), validation.forceEnabled, !validation.numbersUpdated, validation, plan, new double[]{20.0d, 1.0d});
                success = true & importSuccess;
            }
            if (!success) detail = " 2: " + validation.toString();
            // After a successful import, or when the import was skipped, the result of
            // deleteOfflineData becomes the return value.
            if (success) {
                success = OfflineManager.deleteOfflineData(validation.guideName, context);
                if (!success) detail = " 3: setupDatabase ";
            }
        } catch (Exception ex) {
            success = false;
            // The second reporter flag is true only when forceEnabled is off and the network is
            // connected.
            ExceptionReporter.logException(ex, !validation.forceEnabled && CommonUtils.isNetworkConnected(context));
        } finally {
            // Analytics is skipped when forceEnabled is set. The event name uses the prefix
            // trip_db_pre_ when ipChecked is true, and trip_db_ otherwise.
            if (!validation.forceEnabled) {
                String prefix = validation.ipChecked ? "trip_db_pre_" : "trip_db_";
                AnalyticsReporter.logDownloadResult(prefix + validation.guideName, success, plan.isCancelled(), detail, context);
            }
        }
        return success;
    }

    /**
     * Returns true unless a throwable that is not an Exception escapes. In that case route data is
     * installed and analytics logged before the throwable is rethrown. An Exception is logged,
     * route data is still installed, and analytics records success with the exception message as
     * detail.
     */
    public static boolean syncPictures(GuideValidation validation, PlanBase plan, Context context) {
        String detail = "";
        boolean downloaded;
        try {
            downloaded = OfflineManager.downloadPictures(validation.guideName, validation.ipChecked, context, plan, validation);
        } catch (Exception e) {
            try {
                detail = "\n" + e.getMessage();
                ExceptionReporter.logException(e, false);
            } finally {
                OfflineManager.installRouteData(validation.guideName, context);
                String prefix = validation.ipChecked ? "picture_pre_" : "picture_";
                AnalyticsReporter.logDownloadResult(prefix + validation.guideName, true, plan.isCancelled(), detail, context);
            }
            return true;
        } catch (Throwable t) {
            OfflineManager.installRouteData(validation.guideName, context);
            String prefix = validation.ipChecked ? "picture_pre_" : "picture_";
            AnalyticsReporter.logDownloadResult(prefix + validation.guideName, true, plan.isCancelled(), detail, context);
            throw t;
        }
        // On a normal return, route data is installed only when downloadPictures reported true,
        // and analytics receives that same result.
        if (downloaded) {
            OfflineManager.installRouteData(validation.guideName, context);
        }
        String prefix = validation.ipChecked ? "picture_pre_" : "picture_";
        AnalyticsReporter.logDownloadResult(prefix + validation.guideName, downloaded, plan.isCancelled(), "", context);
        return true;
    }

    /**
     * A null validation returns true before any analytics is logged. Success needs both a
     * completed download and a non-empty package file for the guide. The event name carries
     * mapType; for example, guide x with type 2 gives map_x_2.
     */
    public static boolean syncMap(GuideValidation validation, PlanBase plan, Context context, int mapType) {
        String detail = "";
        boolean success = false;
        if (validation == null) return true;

        try {
            new ArrayList<>();
            StoragePaths.getInstance(context);
            boolean downloaded = OfflineManager.downloadMap(context, plan, validation);
            if (downloaded) {
                success = TripHelper.isPackageFileNonEmpty(validation.guideName, context);
            }
        } catch (Exception ex) {
            detail = " \n  can't dl map " + validation.toString() + "-" + ex.getMessage();
            ExceptionReporter.logException(ex, true);
        } finally {
            AnalyticsReporter.logDownloadResult("map_" + validation.guideName + "_" + mapType, success, plan.isCancelled(), detail, context);
        }
        return success;
    }

    public static boolean syncStreet(GuideValidation validation, PlanBase plan, Context context) {
        boolean success = false;
        try {
            // The result of downloadStreets is returned. An exception leaves it false, and the
            // finally block logs it under street_ plus the guide name.
            success = OfflineManager.downloadStreets(validation.guideName, context, plan, validation);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, true);
        } finally {
            AnalyticsReporter.logDownloadResult("street_" + validation.guideName, success, plan.isCancelled(), null, context);
        }
        return success;
    }

    public static boolean syncMetro(GuideValidation validation, PlanBase plan, Context context) {
        boolean success = false;
        try {
            try {
                SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
                // When every map file for the guide is already ready, the method returns true
                // without downloading, and the finally block still logs success. Otherwise the
                // result is whatever downloadRoutes returns. An exception returns false, and false
                // is logged.
                success = TripHelper.areAllMapFilesReady(validation.guideName, suggestionDao);
                if (success) {
                    return true;
                }
                success = OfflineManager.downloadRoutes(validation.guideName, context, plan, validation);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, true);
                return false;
            }
        } finally {
            AnalyticsReporter.logDownloadResult("metro_" + validation.guideName, success, plan.isCancelled(), null, context);
        }
        return success;
    }

    public static boolean syncWeather(GuideValidation validation, PlanBase plan, Context context) {
        boolean success = false;
        try {
            SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
            // Success here only means loadWeather returned a non-null value. That value reaches
            // analytics, while the method itself returns true in every case.
            if (WeatherProvider.loadWeather(null, suggestionDao, validation.guideName, context) != null) {
                success = true;
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, true);
        } finally {
            AnalyticsReporter.logDownloadResult("weather_" + validation.guideName, success, plan.isCancelled(), "", context);
        }
        return true;
    }

    public static JSONObject loadDefaultSize(Context context) {
        try {
            // Reads the data_default_size asset as JSON and returns its default object. A missing
            // asset, invalid JSON or a missing default key is logged and gives null.
            String jsonContent = FileUtil.readStreamToString(context.getAssets().open("data_default_size"));
            JSONObject jsonObject = new JSONObject(jsonContent);
            return jsonObject.getJSONObject("default");
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, true);
            return null;
        }
    }
}
