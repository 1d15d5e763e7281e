/*
 * Static start-up routines for map and guide data. launchDataSetup passes the app name,
 * translation setting, category and network state to the offline download. cleanUpCache clears
 * tile caches and, depending on AppSettings flags, runs storage migrations in a fixed order and
 * then marks them done. prepareTahitiData unpacks the bundled database from assets when it is
 * missing or not marked finished, then sets the language and guide and records the version. In the
 * last two methods, errors are logged and not thrown; prepareTahitiData then returns null.
 */
package com.velbevik.view.date;

import android.content.Context;
import android.os.Environment;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.TripDao;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.LanguageStore;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseProgressActivity;

import java.io.File;
import java.io.InputStream;

public class MapDataManager {

    public static void launchDataSetup(BaseProgressActivity act) {
        Context context = act.getApplicationContext();
        // The returned instance is unused; this call comes before the static appName is read.
        AppSettings2.getInstance(context);
        OfflineManager.launchDownload(act, AppSettings2.appName, AppSettings2.isPoiTranslated(context),
                AppSettings2.getPoiCategoryId(context), CommonUtils.isNetworkConnected(context));
    }
    public static void cleanUpCache(Context context) {
        try {
            // Both caches are cleared on every call, before any migration step.
            org.mapsforge.cache.store.HashCache.getInstance().clear(true);

            FileUtil.deleteRecursively(org.mapsforge.android.maps.b.TileCacheFolder.get(context));

            //migrate the old folder on external storage
            if (AppSettings.needsVersionUpdate(context) && AppSettings.needsMigration(context)) {
                // Legacy "mtrip" folder on external storage, moved into the app's root directory.
                File externalStorage = new File(Environment.getExternalStorageDirectory() + "/mtrip");
                if (externalStorage.exists()) {
                    File appRootPath = new File(StoragePaths.getInstance(context).rootDir);
                    // A rename is tried first. If it fails, for example across storage volumes,
                    // the directory is copied instead and the source stays in place.
                    boolean moved = externalStorage.renameTo(appRootPath);
                    if (!moved) {
                        FileUtil.copyDirectory(externalStorage,appRootPath);
                    }
                }
                AppSettings2.getInstance(context);
                String appName = AppSettings2.appName;
                // After the move, route data and the lower-cased map file are deleted: appName
                // "Tahiti" removes "tahiti.map" from the data directory.
                File rootDataFolder = new File(StoragePaths.getInstance(context).routePath(appName));
                FileUtil.deleteRecursively(rootDataFolder);

                File file = new File(StoragePaths.getInstance(context).getDataDir() + ("/" + appName + ".map").toLowerCase());
                file.delete();

                AppSettings.markMigrationDone(context);
            }
            // Because of the else-if chain, the third migration runs only when this second one is
            // not needed.
            if (AppSettings.needsVersionUpdate(context) && AppSettings.needsMigration2(context)) {
                //remove all map files
                File dataDir = new File(StoragePaths.getInstance(context).getDataDir());
                // Only files ending in ".map" are deleted from the data directory; other files
                // stay.
                for(File file : dataDir.listFiles()) {
                    if (file.getName().endsWith(".map"))
                        file.delete();
                }

                File rootDir = new File(StoragePaths.getInstance(context).rootDir);
                // Listed before the camera folder is created, so the new folder is not walked
                // below.
                File[] files = rootDir.listFiles();

                //create the camera directory
                FileUtil.ensureDirectory(StoragePaths.getInstance(context).rootDir + "/camera");

                for (File mapDir : files) {
                    String name = mapDir.getName();
                    // The shared "data" folder is skipped, in any letter case.
                    if (!name.equalsIgnoreCase("data")) {
                        File source = new File(mapDir.getAbsolutePath() + "/data");
                        if (source.exists()) {
                            //data existed, move package_info and camera files only
                            File[] packageFiles = source.listFiles();
                            for (File packageFile : packageFiles) {
                                // package_info files go to the map's new folder and camera files
                                // to the camera directory; other files move along with the folder.
                                if (packageFile.getName().startsWith("package_info")) {
                                    packageFile.renameTo(new File(StoragePaths.getInstance(context).getMapFilePath(mapDir.getName()) + "/" + packageFile.getName()));
                                } else if (packageFile.getName().startsWith("camera")) {
                                    packageFile.renameTo(new File(StoragePaths.getInstance(context).getCameraDir() + "/" + packageFile.getName()));
                                }
                            }

                            //finally move the folder itself
                            mapDir.renameTo(new File(StoragePaths.getInstance(context).getMapFilePath(mapDir.getName())));
                        } else {
                            // nothing to move
                            if (mapDir.isDirectory() && !mapDir.getName().equalsIgnoreCase("data")) {
                                // Directories without a data subfolder are deleted; plain files
                                // are kept.
                                FileUtil.deleteRecursively(mapDir);
                            }
                        }
                    }
                }

                //remove everything but images from the pictures folder
                File picturesDir = new File(StoragePaths.getInstance(context).getPicturesDir());
                // A missing pictures folder gives an empty array, so the loop does nothing.
                File[] pictureFiles = picturesDir.exists() ? picturesDir.listFiles() : new File[0];
                for(File picFile : pictureFiles) {
                    String fileName = picFile.getName().toLowerCase();
                    // The names are lower-cased, so "PHOTO.JPG" is kept; only files ending in jpg,
                    // png or the marker suffix survive.
                    if (!fileName.endsWith("jpg") && !fileName.endsWith("png")
                            && !fileName.endsWith("pic.v1.do.not.delete.file")) {
                        picFile.delete();
                    }
                }
            } else if (AppSettings.needsVersionUpdate(context) && AppSettings.needsMigration3(context)) {
                //remove all map files
                File dataDir = new File(StoragePaths.getInstance(context).getDataDir());
                // The third migration removes ".map" files and nothing else.
                for(File file : dataDir.listFiles()) {
                    if (file.getName().endsWith(".map"))
                        file.delete();
                }

            }
            // Both flags are set whichever branch ran, including when none did.
            AppSettings.markMigration3Done(context);
            AppSettings.markMigration2Done(context);
            // On a version update, the upgrade-notification keys are reset and the trip tables are
            // cleared.
            if (AppSettings.needsVersionUpdate(context)) {
                AppSettings settings = AppSettings.getInstance(context);
                settings.putLong("last_notification_for_apk_upgrade", System.currentTimeMillis());
                settings.putInt("last_notification_for_apk_upgrad_refused", 0);
                settings.removeKey("userErrorRequest");

                TripDao tripDao = null;
                try {
                    tripDao = new TripDao(context);
                    // A failure while clearing is logged; the finally block closes the DAO
                    // whenever it was opened.
                    tripDao.clearTables();
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                } finally {
                    if (tripDao != null)
                        tripDao.close();
                }

            }
            // This step does not check for a version update. The saved package is renamed into the
            // data directory before the maps directory is deleted; reversing that order would lose
            // it.
            if (AppSettings.needsMigration4(context)) {
                //keep the old package, then remove the old maps directory
                String mapsPath = GeoUtils.getMapsDirectory(context) + "Maps/v1/20150413";
                File savePkg = new File(mapsPath + "/package");

                savePkg.renameTo(new File(StoragePaths.getInstance(context).getDataDir() + "/save_pkg"));
                FileUtil.deleteRecursively(new File(GeoUtils.getMapsDirectory(context)));
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    public static String prepareTahitiData(Context context) {
        try {
            String outputDir = StoragePaths.getInstance(context).databaseDir;
            String dbPath = outputDir + "/" + StoragePaths.getDbName(context);
            File dbFile = new File(dbPath);
            boolean copyDbPackage = !dbFile.exists();
            // A file that exists but is not marked done, for example after an interrupted unzip,
            // is deleted and copied again.
            if (!copyDbPackage && !AppSettings.isDbDone(context)) {
                //database is not marked as done, copy it again
                dbFile.delete();
                copyDbPackage = true;
            }
            if (copyDbPackage) {
                InputStream assetsStream = context.getAssets().open("data/" + StoragePaths.getDbName(context));
                // The asset is written as "<db>.zip" and unzipped into databaseDir. The done flag
                // is set only after the unzip succeeds, so a failure leads to a fresh copy on the
                // next call.
                FileUtil.writeStreamToFile(assetsStream, dbPath + ".zip", true);
                FileUtil.unzipFile(dbPath + ".zip", outputDir, null, null);

                AppSettings.markDbDone(context);
            }
            SuggestionDao dao = SuggestionDao.getInstance(context);

            String userLangCode = LanguageStore.getDefaultLanguage(dao);

            // The locale changes only when setUserLanguage reports success for the default
            // language.
            if (LanguageStore.setUserLanguage(userLangCode, dao)) {
                AppSettings appSettings = AppSettings.getInstance(context);
                appSettings.changeLocale(userLangCode);
            }
            if (copyDbPackage) {
                // The POI database is removed only when the database was freshly copied.
                OfflineManager.deletePoiDatabase("tahiti", context);
            }
            String appName = "tahiti";
            GuideQueries.selectGuide(appName, dao);
            MapManager.obtain(context).loadSettings(context);
            MapManager.touch();
            // Reached only when every earlier step succeeded; an exception skips it and the method
            // returns null.
            AppSettings.recordVersion(context);
            return userLangCode;

        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return null;
    }
}
