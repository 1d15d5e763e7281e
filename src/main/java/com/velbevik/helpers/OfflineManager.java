/*
 * Works out how complete a guide's offline package is, and then fetches, unpacks, migrates or
 * records each part that is missing. buildDownloadState fills a GuideValidation with one flag per
 * part: database, metro and street routes, maps, POI pictures, synced photos, weather and
 * refreshed numbers. checkAndDownload runs that check in the background and calls launchDownload
 * when any part is still missing. The unpack steps copy bundled assets into a zip next to the
 * storage directories from StoragePaths, extract them, and AND each step's success into one
 * result. Every method catches its own exceptions, logs them through ExceptionReporter and turns
 * them into a return value.
 */
package com.velbevik.helpers;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.api.HttpDownloader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Validatable;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.dao.entity.base.DownloadItem;
import com.velbevik.dao.sqlite.RecordWriter;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.tahiti.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Central facade for offline package management. Coordinates downloads,
 * package readiness, data cleanup, and validation of offline state.
 */
public final class OfflineManager {

    /**
     * Coarse-grained entry point that starts a download import using the current
     * app identifiers.
     */
    public static void startDownload(BaseMainMtripActivity activity) {
        // A null activity ends the call quietly, so no import starts.
        if(activity == null){
            return;
        }
        // AppSettings2.getInstance must run before the static AppSettings2.appName is read on the
        // next line, or the name may not be loaded yet. The category flag is passed as
        // packageReady and the category id as cityId.
        Context appContext = activity.getApplicationContext();
        AppSettings2.getInstance(appContext);
        launchDownload(activity, AppSettings2.appName, AppSettings2.isCategoryPoiTranslated(appContext), AppSettings2.getCategoryId(appContext), false);
    }

    /**
     * Starts the download import for the given sku.
     */
    public static void launchDownload(BaseMainMtripActivity activity, String sku, boolean packageReady, int cityId, boolean restart) {
        if(activity == null){
            return;
        }
        // emptyIfNull makes a null sku safe here, so a null sku simply gives a non-airport import.
        // For example, a sku of "xyz_airport" sets airportTarget to true.
        boolean airportTarget = TextUtils2.emptyIfNull(sku).contains("_airport");
        DownloadLauncher.startImport(activity, sku, packageReady, cityId, restart, airportTarget);
    }

    /**
     * Indicates whether any usable offline dataset exists for the target sku.
     */
    public static boolean isDataAvailable(String targetSku, Context context) {
        try {
            StoragePaths dirs;
            // There are two ways to detect data. When a version update is pending, only the main
            // database file is checked. Otherwise the package, streets and metro files are probed
            // in turn, and the first one found returns true.
            if (AppSettings.needsVersionUpdate(context)) {
                dirs = StoragePaths.getInstance(context);
                File dbFile = new File(dirs.databaseDir + "/" + StoragePaths.getDbName(context));
                if (dbFile.exists())
                    return true;
            } else {
                // A package file on its own is not enough here: the importer must also report the
                // guide as complete before this branch counts it.
                if (TripHelper.isPackageFileExists(targetSku, context)) {
                    IndexImporter indexImporter = IndexImporter.getInstance(context);
                    if (indexImporter.isGuideComplete(targetSku, false, false))
                        return true;
                }
                if (TripHelper.hasAnyStreetsFile(targetSku, context)) {
                    return true;
                }
                if (TripHelper.hasAnyMetroFile(targetSku, context)) {
                    return true;
                }
            }
            // Both branches fall through to this check, so a non-empty package file also counts as
            // usable data even when the checks above found nothing.
            if (TripHelper.isPackageFileNonEmpty(targetSku, context))
                return true;
        } catch (Exception ex) {
            // Any failure while probing is logged and reported as "no data" rather than passed on
            // to the caller.
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Builds a user-facing warning when the device cannot hold the requested
     * offline assets. Returns an empty string when there is enough space.
     */
    public static String getStorageWarning(GuideValidation values, org.json.JSONObject metaJson, Context context) {
        try {
            // Internal and external totals are kept in bytes while the parts are summed, and are
            // only converted to whole megabytes when free space is checked and the message is
            // built.
            int intSizeRequired = 0;
            int extSizeRequired = 0;

            AppSettings.getInstance(context);

            // Each missing part adds its expected size. A part whose flag is already set adds
            // nothing, so a fully downloaded guide needs only the fixed headroom added below.
            if (!values.downloaded) {
                int dbSize = CommonUtils.getAssetSize(context, "data/" + StoragePaths.getDbName(context));
                intSizeRequired += dbSize;
            }
            StoragePaths dirs = StoragePaths.getInstance(context);
            String routePath = dirs.routePath(values.guideName);
            if (!values.routeMapped) {
                // The metro size has a floor of 3 MB, and whatever already sits in the r_db folder
                // is subtracted. For example, metadata of 5 MB with 2 MB on disk adds 3 MB.
                // Missing metadata gives 0 from optInt, so the 3 MB floor is used instead.
                int metroSize = (int) (Math.max(3 * 1024 * 1024, metaJson.optInt("route_metro_size")) - FileUtil.folderSize(new File(routePath + "/r_db")));
                intSizeRequired += metroSize;
            }
            if (!values.routeSynced) {
                // The streets estimate follows the same rule and subtracts the same r_db folder
                // size.
                int streetsSize = (int) (Math.max(3 * 1024 * 1024, metaJson.optInt("route_street_size")) - FileUtil.folderSize(new File(routePath + "/r_db")));
                intSizeRequired += streetsSize;
            }
            // Weather data is counted as a flat 1 MB of external storage.
            if (!values.hasWeather) {
                extSizeRequired += 1024 * 1024;
            }

            // The map and picture sizes are read from the bundled assets, because those archives
            // are what gets unpacked onto external storage.
            if (!values.mapsReady) {
                int mapsSize = CommonUtils.getAssetSize(context, "data/map");
                extSizeRequired += mapsSize;
            }
            if (!values.poiAvailable) {
                int picturesSize = CommonUtils.getAssetSize(context, "data/pictures");
                extSizeRequired += picturesSize;
            }


            // One megabyte of headroom is added and the total is then doubled, so the zip and its
            // extracted contents can exist side by side. For example, 10 MB of parts becomes (1 +
            // 10) × 2 = 22 MB.
            intSizeRequired = (1024 * 1024 + intSizeRequired) * 2;
            extSizeRequired = (1024 * 1024 + extSizeRequired) * 2;


            // When both totals are positive, both storages must pass for the method to return "".
            // Otherwise the combined message reports the required and free megabytes for each
            // storage, followed by a contact string.
            if (extSizeRequired > 0 && intSizeRequired > 0) {
                if (CommonUtils.hasFreeExternalSpace(extSizeRequired / (1024 * 1024))
                        && CommonUtils.hasFreeInternalSpace(intSizeRequired / (1024 * 1024))) {
                    return "";
                }
                // Free bytes are turned into whole megabytes so they match the required figures
                // shown in the message.
                long intSize = CommonUtils.getFreeInternalBytes();
                intSize = intSize / (1024 * 1024);
                long extSize = CommonUtils.getFreeExternalBytes();
                extSize = extSize / (1024 * 1024);

                return context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        intSizeRequired / (1024 * 1024), intSize, extSizeRequired / (1024 * 1024), extSize, "feedback@guideapp.example");
            } else if (intSizeRequired > 0) {
                // This branch is reached only when the external total is not positive. It checks
                // internal space alone and uses the internal-only message.
                boolean intSpaceAvailable = CommonUtils.hasFreeInternalSpace((intSizeRequired) / (1024 * 1024));
                if (intSpaceAvailable) {
                    return "";
                }
                long intFreeSpace = CommonUtils.getFreeInternalBytes();
                intFreeSpace = intFreeSpace / (1024 * 1024);
                return context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        intSizeRequired / (1024 * 1024), intFreeSpace, "feedback@guideapp.example");
            } else if (extSizeRequired > 0) {
                // This branch is reached only when the internal total is not positive. It checks
                // external space alone and uses the external-only message.
                boolean extSpaceAvailable = CommonUtils.hasFreeExternalSpace(extSizeRequired / (1024 * 1024));
                if (extSpaceAvailable) {
                    return "";
                }
                long extFreeSpace = CommonUtils.getFreeExternalBytes();
                extFreeSpace = extFreeSpace / (1024 * 1024);

                return context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                        extSizeRequired / (1024 * 1024), extFreeSpace, "feedback@guideapp.example");
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        // null is returned when an exception is caught, or when neither total is positive. An
        // empty string means there is enough space, so callers must handle both results.
        return null;
    }

    /**
     * Marks the guide package as installed and records its version.
     */
    public static boolean deleteOfflineData(String target,
                                            Context context) {
        // Although the name says delete, this method records the guide as installed. It returns
        // false when the guide has no package or when the preparation steps fail.
        try {
            SuggestionDao dao = SuggestionDao.getInstance(context);
            // Without a guide package there is nothing to mark, so the method stops before any
            // settings are written.
            if (!TripHelper.hasGuidePackage(target, context))
                return false;

            // A ghost city skips the bounding-box reset and the language update. It writes the
            // same install flag and versions as the normal path, then returns at once.
            if (GuideQueries.isGhostCity(target)) {
                AppSettings prefs = AppSettings.getInstance(context);
                AppSettings2.getInstance(context);
                prefs.putBooleanPersistent(AppSettings2.installKey(target), true);
                AppSettings.recordVersionFor(context, target);
                AppSettings.recordVersion(context);
                return true;
            }
            // The bounding-box state is reset and the language is updated before the install flag
            // is written. If either step throws, the method returns false and the guide is not
            // marked installed.
            BoundingBox.resetState(dao);

            AppSettings.updateLanguage(context, dao);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
        try {
            // This is the normal path: the persistent install flag for the target is set, and then
            // both the per-target version and the global version are recorded.
            AppSettings prefs = AppSettings.getInstance(context);
            AppSettings2.getInstance(context);
            prefs.putBooleanPersistent(AppSettings2.installKey(target), true);
            AppSettings.recordVersionFor(context, target);
            AppSettings.recordVersion(context);
            return true;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Deletes legacy poi DAO databases once their data has been migrated.
     */
    public static boolean deletePoiDatabase(String targetSku, Context context) {
        // dbPath is declared outside the try block so the final delete can reach it. The early
        // return in the outer catch ensures the delete never runs with dbPath unset.
        String dbPath;
        try {
            StoragePaths dirs = StoragePaths.getInstance(context);
            // The legacy database file name is the sku wrapped in a "poi_db_" prefix and a "_5"
            // suffix. When no such file exists, the migration is skipped and the method goes
            // straight to the final delete.
            dbPath = dirs.databaseDir + "/poi_db_" + targetSku + "_5";
            File dbFile = new File(dbPath);
            if (dbFile.exists()) {
                String dbName = "poi_db_" + targetSku + "_5";
                DatabaseHelper helper = null;
                try {
                    // The name is built with the required prefix and suffix, so in practice only
                    // the "main" test can fail. A sku containing "main" returns true at once and
                    // leaves the legacy file untouched.
                    if (dbName.startsWith("poi_db_") &&
                            dbName.endsWith("_5") &&
                            !dbName.contains("main")) {

                        // The helper wraps the legacy database. The finally block closes it on
                        // every exit, whether the migration succeeds, fails or returns early.
                        helper = new DatabaseHelper(context, dbName);

                        // drop template trips before copying the user data
                        try{
                            // contentValues is shared with the update below, so it is cleared
                            // first to keep stale columns out of the ZATTRACTION update.
                            helper.contentValues.clear();
                            // Visits are removed before their template trips, because the visit
                            // filter looks up template trip keys through a subquery on ztrip.
                            helper.databaseFacade.delete("ZVISIT", "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)",null);
                            helper.databaseFacade.delete("ztrip", "ZISTEMPLATE=1",null);
                            helper.databaseFacade.delete("ZTRIPINFO", null,null);
                            // Attractions marked as used in a trip but no longer referenced by any
                            // visit get ZUSEDINTRIP reset to 0. This stops the copied POIs from
                            // keeping a used flag with no trip behind it.
                            helper.contentValues.put("ZUSEDINTRIP",0);
                            helper.databaseFacade.update("ZATTRACTION",  "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)", helper.contentValues);
                        } catch (Throwable e) {
                            ExceptionReporter.logException(e, false);
                        }

                        // Source and target column arrays pair up by position. For example,
                        // ZSUBJECT.ZIDMTRIP feeds ZSUBJECT, and the second zattraction.ZNAME feeds
                        // ZNAME_NFD. Only rows with zidmtrip 0, no zidshare and a name not like
                        // 'City Center' are copied.
                        helper.copyRows( "ZATTRACTION","ZPOI","left join zsubject on zsubject.z_pk=zattraction.zsubject",
                                new String[]{"zattraction.ZALREADYSUGGESTED",
                                        "zattraction.ZFAVORITE",
                                        "zattraction.ZFEATURED",
                                        "zattraction.ZIDMTRIP",
                                        "zattraction.ZIDSHARE",
                                        "zattraction.ZISPRIVATE",
                                        "zattraction.ZMANUALLYDELETEDFROMTRIP",
                                        "zattraction.ZUSEDINTRIP",
                                        "zattraction.ZUSERID",
                                        "zattraction.ZCATEGORY",
                                        "zattraction.ZCITY",
                                        "zattraction.ZCITYAREA",
                                        "ZSUBJECT.ZIDMTRIP",
                                        "zattraction.ZVISITED",
                                        "zattraction.ZCREATEDAT",
                                        "zattraction.ZUSERRATING",
                                        "zattraction.ZLATITUDE",
                                        "zattraction.ZLONGITUDE",
                                        "zattraction.ZSHAREDAT",
                                        "zattraction.ZUPDATEDAT",
                                        "zattraction.ZADDRESS",
                                        "zattraction.ZEMAIL",
                                        "zattraction.ZFAX",
                                        "zattraction.ZHOMEPAGE",
                                        "zattraction.ZHOUSENO",
                                        "zattraction.ZIDLOCAL",
                                        "zattraction.ZMUNICIPALITY",
                                        "zattraction.ZNAME",
                                        "zattraction.ZPHONE",
                                        "zattraction.ZPICTURE",
                                        "zattraction.ZSTREET",
                                        "zattraction.ZZIP",
                                        "zattraction.ZSINLAT","zattraction.ZSINLON","zattraction.ZCOSLAT","zattraction.ZCOSLON",
                                        "zattraction.ZNAME"
                                },
                                new String[]{"ZALREADYSUGGESTED",
                                        "ZFAVORITE",
                                        "ZFEATURED",
                                        "ZIDMTRIP",
                                        "ZIDSHARE",
                                        "ZISPRIVATE",
                                        "ZMANUALLYDELETEDFROMTRIP",
                                        "ZUSEDINTRIP",
                                        "ZUSERID",
                                        "ZCATEGORY",
                                        "ZCITY",
                                        "ZCITYAREA",
                                        "ZSUBJECT",
                                        "ZVISITED",
                                        "ZCREATEDAT",
                                        "ZUSERRATING",
                                        "ZLATITUDE",
                                        "ZLONGITUDE",
                                        "ZSHAREDAT",
                                        "ZUPDATEDAT",
                                        "ZADDRESS",
                                        "ZEMAIL",
                                        "ZFAX",
                                        "ZHOMEPAGE",
                                        "ZHOUSENO",
                                        "ZIDLOCAL",
                                        "ZMUNICIPALITY",
                                        "ZNAME",
                                        "ZPHONE",
                                        "ZPICTURE",
                                        "ZSTREET",
                                        "ZZIP",
                                        "ZSINLAT","ZSINLON","ZCOSLAT","ZCOSLON",
                                        "ZNAME_NFD"
                                },
                                "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'");

                        // Ratings are applied with a filter that mirrors the attraction copy, so
                        // they act on the same kind of records that were just copied.
                        helper.applyRatings("zidmtrip=0 AND zname not like 'City Center'");

                        // Reviews take their POI keys from the joined attraction, filling ZPOI and
                        // ZPOIIDSHARE. Only reviews whose own zidmtrip is 0 or null are copied.
                        helper.copyRows("ZREVIEW","ZREVIEW",
                                "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION",
                                new String[]{
                                        "ZREVIEW.ZALREADYSUGGESTED" ,
                                        "ZREVIEW.ZIDSHARE" ,
                                        "ZREVIEW. ZUSERID" ,
                                        "ZATTRACTION.ZIDMTRIP" ,
                                        "ZATTRACTION.ZIDSHARE" ,
                                        "ZREVIEW. ZCREATEDAT" ,
                                        "ZREVIEW. ZRATING" ,
                                        "ZREVIEW.ZSHAREDAT" ,
                                        "ZREVIEW.ZUPDATEDAT" ,
                                        "ZREVIEW.ZIDLOCAL" ,
                                        "ZREVIEW.ZLANGUAGE" ,
                                        "ZREVIEW.ZNAME" ,
                                        "ZREVIEW.ZTEXT" },
                                new String[]{
                                        "ZALREADYSUGGESTED" ,
                                        "ZIDSHARE" ,
                                        "ZUSERID" ,
                                        "ZPOI" ,
                                        "ZPOIIDSHARE",
                                        "ZCREATEDAT" ,
                                        "ZRATING" ,
                                        "ZSHAREDAT" ,
                                        "ZUPDATEDAT" ,
                                        "ZIDLOCAL" ,
                                        "ZLANGUAGE" ,
                                        "ZNAME" ,
                                        "ZTEXT"},
                                "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null");

                        // Trips are copied with the guide's ZIDMTRIP as ZGUIDE. Shared trips
                        // (zidshare of 1 or more) and templates are left out, which matches the
                        // template cleanup done earlier.
                        helper.copyRows( "ztrip","ztrip",
                                "left join zguide on zguide.zidmtrip not null ",
                                new String[]{"ztrip.ZCURRENTDAYNUMBER",
                                        "ztrip.ZCURRENTPERIOD",
                                        "ztrip.ZDURATION",
                                        "ztrip.ZENDONAFTERNOON",
                                        "ztrip.ZIDSHARE",
                                        "ztrip.ZISACTIVE",
                                        "ztrip.ZISMAIN",
                                        "ztrip.ZSHAREINCLUDENOTES",
                                        "ztrip.ZSHAREINCLUDEPICTURES",
                                        "ztrip.ZSHOULDPUBLISH",
                                        "ztrip.ZSHOULDSHARE",
                                        "ztrip.ZSTARTONMORNING",
                                        "ztrip.ZUSERID",
                                        "ztrip.ZCREATEDAT",
                                        "ztrip.ZENDDATE",
                                        "ztrip.ZSHAREDAT",
                                        "ztrip.ZSTARTDATE",
                                        "ztrip.ZUPDATEDAT",
                                        "ztrip.ZIDLOCAL",
                                        "ztrip.ZNAME",
                                        "ztrip.ZWEBPAGE",
                                        "ZGUIDE.ZIDMTRIP"},
                                new String[]{"ZCURRENTDAYNUMBER",
                                        "ZCURRENTPERIOD",
                                        "ZDURATION",
                                        "ZENDONAFTERNOON",
                                        "ZIDSHARE",
                                        "ZISACTIVE",
                                        "ZISMAIN",
                                        "ZSHAREINCLUDENOTES",
                                        "ZSHAREINCLUDEPICTURES",
                                        "ZSHOULDPUBLISH",
                                        "ZSHOULDSHARE",
                                        "ZSTARTONMORNING",
                                        "ZUSERID",
                                        "ZCREATEDAT",
                                        "ZENDDATE",
                                        "ZSHAREDAT",
                                        "ZSTARTDATE",
                                        "ZUPDATEDAT",
                                        "ZIDLOCAL",
                                        "ZNAME",
                                        "ZWEBPAGE",
                                        "ZGUIDE"},
                                "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)");

                        // Visits link to their POI through the joined attraction's three ids and
                        // to their trip through aliased trip ids. This goes through copyTrips, not
                        // copyRows, and takes no filter argument.
                        helper.copyTrips( "zvisit","zvisit",
                                "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION "+
                                        "left join ztrip on ztrip.z_pk=zvisit.ztrip "
                                 ,
                                new String[]{"zvisit.ZDAYNUMBER",
                                        "zvisit.ZORDERINPERIOD",
                                        "zvisit.ZVISIT_DURATION",
                                        "ZATTRACTION.zidmtrip",
                                        "ZATTRACTION.zidlocal",
                                        "ZATTRACTION.zidshare",
                                        "zvisit.ZPERIODTYPE",
                                        "zvisit.ZCREATEDAT",
                                        "zvisit.ZUPDATEDAT",
                                        "zvisit.ZCOMMENTS",
                                        "zvisit.ZRESERVATION_CODE",
                                        "zvisit.ZSTART_TIME",
                                        "zvisit.ZTYPE_OF_ROOM",
                                        "ztrip.zidshare as ztrip_zidshare",
                                        "ztrip.zidlocal  as ztrip_zidlocal"},
                                new String[]{"ZDAYNUMBER",
                                        "ZORDERINPERIOD",
                                        "ZVISIT_DURATION",
                                        "ZPOI",
                                        "ZPOIIDLOCAL",
                                        "ZPOIIDSHARE",
                                        "ZPERIODTYPE",
                                        "ZCREATEDAT",
                                        "ZUPDATEDAT",
                                        "ZCOMMENTS",
                                        "ZRESERVATION_CODE",
                                        "ZSTART_TIME",
                                        "ZTYPE_OF_ROOM",
                                        "ztrip.zidshare as ztrip_zidshare",
                                        "ztrip.zidlocal  as ztrip_zidlocal"});

                        // User ratings take their ZPOI from the joined attraction's zidmtrip. Only
                        // ratings that are not shared (ZIDSHARE 0 or null) are copied.
                        helper.copyRows( "ZUSERRATING", "ZUSERRATING",
                                "left join zattraction on zattraction.z_pk=ZUSERRATING.ZATTRACTION ",
                                new String[]{"ZUSERRATING.ZALREADYSUGGESTED",
                                        "ZUSERRATING.ZIDSHARE",
                                        "ZUSERRATING.ZRATING",
                                        "ZUSERRATING.ZUSERID",
                                        "zattraction.zidmtrip",
                                        "ZUSERRATING.ZCREATEDAT",
                                        "ZUSERRATING.ZSHAREDAT",
                                        "ZUSERRATING.ZUPDATEDAT",
                                        "ZUSERRATING.ZIDLOCAL"
                                },
                                new String[]{
                                        "ZALREADYSUGGESTED",
                                        "ZIDSHARE",
                                        "ZRATING",
                                        "ZUSERID",
                                        "ZPOI",
                                        "ZCREATEDAT",
                                        "ZSHAREDAT",
                                        "ZUPDATEDAT",
                                        "ZIDLOCAL"}
                                ,"ZUSERRATING.ZIDSHARE=0  or ZUSERRATING.ZIDSHARE is null"
                        );
                        // Descriptions take all three POI id columns from the joined attraction,
                        // so a description can be matched to a POI by any one of those ids.
                        helper.copyRows("ZDESCRIPTION",  "ZDESCRIPTION",
                                "left join zattraction on zattraction.z_pk=ZDESCRIPTION.ZATTRACTION ",
                                new String[]{
                                        "ZDESCRIPTION.ZIDSHARE",
                                        "ZATTRACTION.ZIDMTRIP",
                                        "ZATTRACTION.ZIDSHARE",
                                        "ZATTRACTION.ZIDLOCAL",
                                        "ZDESCRIPTION.ZCREATEDAT",
                                        "ZDESCRIPTION.ZUPDATEDAT",
                                        "ZDESCRIPTION.ZEXTERNALLINK",
                                        "ZDESCRIPTION.ZLANGUAGE"
                                        ,"ZDESCRIPTION.ZSUBJECT"
                                        ,"ZDESCRIPTION.ZTEXTHTML"

                                },
                                new String[]{
                                        "ZIDSHARE",
                                        "ZPOI",
                                        "ZPOIIDSHARE",
                                        "ZPOIIDLOCAL",
                                        "ZCREATEDAT",
                                        "ZUPDATEDAT",
                                        "ZEXTERNALLINK" ,
                                        "ZLANGUAGE"
                                        ,"ZSUBJECT"
                                        ,"ZTEXTHTML"
                                }
                                ,"ZDESCRIPTION.zidmtrip=0 or ZDESCRIPTION.zidmtrip is null"
                        );

                        Cursor cursor = null;
                        try {//move favorite back
                            // group_concat turns every favourite's ids into comma-separated lists
                            // in a single row. zidlocal values are wrapped in single quotes so the
                            // list can be used as a string IN list.
                            cursor = helper.databaseFacade.rawQuery("select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\")," +
                                    "group_concat(\"\'\"||  zidlocal||\"\'\",\",\")  from zattraction where zfavorite=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                            // This SQL is built from the concatenated lists and executed with
                            // execSql. updateOnlyFav becomes true only when the zidmtrip or
                            // zidshare list is non-blank, and the statement runs only in that
                            // case.
                            String favSql="update zpoi set zfavorite=1 where ";
                            boolean updateOnlyFav=false;
                            if( cursor!=null && cursor.moveToFirst() ) {
                                if(!TextUtils2.isBlank(cursor.getString(0))) {
                                    updateOnlyFav = true;
                                    // The zidmtrip>0 guard keeps rows with a zero id from matching
                                    // through the list.
                                    favSql += " zidmtrip>0 and zidmtrip in (" + cursor.getString(0) + ") ";
                                }
                                if(!TextUtils2.isBlank(cursor.getString(1))) {
                                    if(updateOnlyFav) favSql += " or ";
                                    updateOnlyFav = true;
                                    favSql += " zidshare>0 and zidshare in (" + cursor.getString(1) + ") ";
                                }
                                if(!TextUtils2.isBlank(cursor.getString(2))) {
                                    favSql += " or ";
                                    favSql += " ifnull(zidlocal,'')!='' and zidlocal in (" + cursor.getString(2) + ") ";
                                }
                                if(updateOnlyFav)
                                    helper.suggestionDao.execSql(favSql);
                            }
                        }catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }finally {
                            CommonUtils.closeCursor(cursor);
                        }

                        Cursor visitedCursor = null;
                        try {//move visited back
                            // The same group_concat query runs again, this time for visited
                            // attractions, and its result sets zvisited=1 on the matching POIs.
                            visitedCursor = helper.databaseFacade.rawQuery("select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\")," +
                                    "group_concat(\"\'\"||  zidlocal||\"\'\",\",\")  from zattraction where zvisited=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                            String favSql="update zpoi set zvisited=1 where ";
                            boolean updateOnlyFav=false;
                            if( visitedCursor!=null && visitedCursor.moveToFirst() ) {
                                if(!TextUtils2.isBlank(visitedCursor.getString(0))) {
                                    updateOnlyFav = true;
                                    favSql += " zidmtrip>0 and zidmtrip in (" + visitedCursor.getString(0) + ") ";
                                }
                                if(!TextUtils2.isBlank(visitedCursor.getString(1))) {
                                    if(updateOnlyFav) favSql += " or ";
                                    updateOnlyFav = true;
                                    favSql += " zidshare>0 and zidshare in (" + visitedCursor.getString(1) + ") ";
                                }
                                // Here each non-blank list adds its own clause, and " or " is
                                // placed only between clauses. For example, if only the zidlocal
                                // list is present, the statement becomes "... where
                                // ifnull(zidlocal,'')!='' and zidlocal in ('a','b')".
                                if(!TextUtils2.isBlank(visitedCursor.getString(2))) {
                                    if(updateOnlyFav) favSql += " or ";
                                    updateOnlyFav = true;
                                    favSql += " ifnull(zidlocal,'')!='' and zidlocal in (" + visitedCursor.getString(2) + ") ";
                                }
                                if(updateOnlyFav)
                                    helper.suggestionDao.execSql(favSql);
                            }
                        }catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }finally {
                            CommonUtils.closeCursor(visitedCursor);
                        }

                        // Any of the three id kinds can link a POI to a visit, so this marks as
                        // used every POI whose zidmtrip, zidshare or zidlocal appears in zvisit.
                        // It has to run after the visits have been copied.
                        helper.suggestionDao.execSql("update zpoi set ZUSEDINTRIP=1 where zidmtrip>0 and zidmtrip in (select zpoi from zvisit) or zidshare>0 and zidshare in (select zpoiidshare from zvisit) or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ");

                        // move image files
                        StoragePaths dirs2 = StoragePaths.getInstance(context);
                        // The picture folder sits under the lowercased first sku of the legacy
                        // data, inside data/pictures.
                        String skpkgFile = helper.getFirstSku();
                        String root = dirs2.mtripDir + "/" + skpkgFile.toLowerCase() + "/data/pictures";
                        File dir = new File(root);
                        File destDir = new File(StoragePaths.getInstance(context).getPicturesDir());
                        // Pictures are copied into the shared pictures directory before the source
                        // folder is removed, so a failed copy throws before anything is deleted.
                        FileUtil.copyDirectory(dir, destDir);
                        FileUtil.deleteRecursively(dir);

                        // The legacy database is deleted only after every copy step has finished.
                        // An exception earlier in the migration leaves the file in place and
                        // returns false.
                        File check = new File(StoragePaths.getInstance(context).databaseDir + "/" + dbName);
                        check.delete();
                    } else {
                        return true;
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                    return false;
                } finally {
                    if (helper != null)
                        helper.close();
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            // False is returned when setup or the migration fails; this early return also
            // ensures dbPath is assigned below.
            return false;
        }

        try {
            // Reached only after the migration completed or when no legacy file was found.
            new File(dbPath).delete();
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return true;
    }

    /**
     * Downloads missing pictures and graphics and records the picture download
     * state in the import tables.
     */
    public static boolean syncMedia(GuideValidation values, Validatable validatable, Context context) {
        Cursor cursor = null;
        try {
            // cursorSize defaults to 1, which keeps the throttling factor at 1 when the query
            // returns no cursor.
            int cursorSize = 1;
            SuggestionDao dao = SuggestionDao.getInstance(context);
            // The query returns rows holding a type ("picture" or "graphic"), a filename and an
            // id, read as columns 0, 1 and 2 below.
            cursor = Picture.queryPendingSync(values.guideName, values.ipChecked, dao);
            if (cursor != null)
                cursorSize = cursor.getCount();

            long lastSaveTime = System.currentTimeMillis();


            StoragePaths photos = StoragePaths.getInstance(context);
            // Both target directories are created if they are missing, and their current file
            // lists decide which files still need a download.
            String picturesDir = photos.getPicturesDir() + "/";
            String imagesDir = photos.getGraphicsDir() + "/";

            File check = new File(picturesDir);
            File check2 = new File(imagesDir);
            check.mkdirs();
            check2.mkdirs();
            // The file lists are sorted so binarySearch can test whether a file exists. If list()
            // fails here, the outer catch logs it and the method still returns true.
            List<String> pictureFiles = Arrays.asList(check.list());
            Collections.sort(pictureFiles);
            List<String> imageFiles = Arrays.asList(check2.list());
            Collections.sort(imageFiles);
            StringComparator stringComparator = StringComparator.INSTANCE;

            MapManager.touch();

            long timeSpent = 0L;

            // The loop continues only while validatable.isCancelled() returns true. The checks
            // after each row return false as soon as it returns false.
            while (cursor != null && cursor.moveToNext() && validatable.isCancelled()) {

                try {
                    // A lost connection ends the sync with false, leaving the remaining rows
                    // pending.
                    if (!CommonUtils.isNetworkConnected(context)) {
                        return false;
                    }
                    String type = cursor.getString(0);
                    final int id = cursor.getInt(2);
                    final String filename = cursor.getString(1);

                    if ("picture".equalsIgnoreCase(type)) {

                        // A negative index means no local file with that name exists, so it is
                        // queued for download. Otherwise the row is marked synced straight away.
                        int index = Collections.binarySearch(pictureFiles, filename, stringComparator);
                        if (index < 0) {
                            String downloadUrl = ImageUrls.imageUrl(id, filename);
                            final SuggestionDao dao2 = dao;
                            // The download runs asynchronously. The row is marked synced on any
                            // response, while a failed request leaves the row pending for the next
                            // sync.
                            HttpDownloader.enqueueDownload(downloadUrl, picturesDir + filename, context, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException exception) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("picture", id, dao2);
                                }
                            });
                        } else {
                            Picture.markSynced("picture", id, dao);
                        }
                    } else if ("graphic".equalsIgnoreCase(type)) {

                        // Graphics follow the same pattern as pictures, but use their own
                        // directory, a fixed graphics base URL and an encoded filename.
                        int index = Collections.binarySearch(imageFiles, filename, stringComparator);
                        if (index < 0) {
                            String downloadUrl = "https://update.guideapp.example/graphics/" + ImageUrls.encodeUrlPath(filename);
                            final SuggestionDao dao2 = dao;
                            HttpDownloader.enqueueDownload(downloadUrl, imagesDir + filename, context, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException exception) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("graphic", id, dao2);
                                }
                            });
                        } else {
                            Picture.markSynced("graphic", id, dao);
                        }

                    }


                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                // This check runs after each row, even one that threw, so a change in the
                // validatable stops the sync promptly.
                if (!validatable.isCancelled())
                    return false;

                // The timer interval grows with the number of rows. For example, 5000 rows give a
                // factor of 5, so the timer resets every 1500 ms. 1000 rows or fewer keep it at
                // 300 ms.
                int factor =1;
                if(cursorSize>1000)    factor=cursorSize/1000;
                if (timeSpent >= 300*factor) {
                    lastSaveTime = System.currentTimeMillis();
                    cursor.getPosition();
                }
                timeSpent = System.currentTimeMillis() - lastSaveTime;
            }
            // This last check stops the method before any flags are written when the loop ended
            // because of the validatable.
            if (!validatable.isCancelled())
                return false;

            // One non-main "poi_pictures" flag with cityId -1 is written per download
            // item. A failure here is logged and the method still returns true.
            try {
                // The current time is converted through DateUtil.convertTimeZone before being
                // stored, so every flag from this run carries the same converted timestamp.
                long now = System.currentTimeMillis();
                now = DateUtil.convertTimeZone(now, false);
                IndexImporter importer = IndexImporter.getInstance(context);
                // The DAO is rebuilt from the importer's writer context, and one download item is
                // read for each picture of the guide.
                for (DownloadItem item : Picture.getDownloadItems(SuggestionDao.getInstance(((RecordWriter) importer.getDaoHelper()).context), values.guideName)) {
                    DataDownload flag = new DataDownload();
                    flag.timestamp = now;
                    flag.language = "";
                    flag.isMain = false;
                    flag.cityId = -1;
                    flag.subject = item.pictureId;
                    flag.file = "poi_pictures";
                    flag.sku = values.guideName;
                    importer.insertGroup(flag);
                }
                importer.commit();
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
            // The picture marker file is written whether or not inserting the flags succeeded.
            TripHelper.writePicMarkerFile(context);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return true;
    }



    /**
     * Unzips the bundled offline map package into the map directory.
     */
    public static boolean downloadMap(
            Context context, Validatable validatable, GuideValidation values
            ) {
        // result starts as true and each step is ANDed into it, so any single failed step makes
        // the method return false.
        boolean result = true;
        try {
            StoragePaths dirs = StoragePaths.getInstance(context);
            String mapsPath = dirs.getMapDir();
            // The bundled map asset is copied to map.zip first because unzipFile works on a file
            // path, not on an asset stream.
            result &= CommonUtils.copyStreamToFile(context.getAssets().open("data/map"), mapsPath + "/map.zip");
            // The validatable and values are passed through so the unzip can observe cancellation
            // and update progress state. The zip is then deleted even if extraction reported
            // failure.
            result &= FileUtil.unzipFile(mapsPath + "/map.zip", mapsPath, validatable, values);
            File check = new File(mapsPath + "/map.zip");
            check.delete();
        } catch (Exception ex) {
            result = false;
            ExceptionReporter.logException(ex, true);
        }
        return result;
    }

    /**
     * Looks up the map area description for the given sku.
     */
    public static String loadOsmData(String sku, Context context) {
        // values starts empty, so the blank check always passes and the lookup always runs. An
        // exception leaves the result as "".
        String values = "";

        try {
            if (TextUtils2.isBlank(values)) {
                SuggestionDao dao = SuggestionDao.getInstance(context);
                values = BoundingBox.getMapPackage(sku, dao);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return values;
    }

    /**
     * Unzips the bundled POI picture package.
     */
    public static boolean downloadPictures(String sku, boolean packageReady,
                                           Context context, Validatable validatable, GuideValidation values) {
        boolean result = true;
        try {
            // When map data is not ready, the method returns true and skips the unpacking.
            if (TripHelper.isMapDataReady(sku, context) == false)
                return true;
            StoragePaths dirs = StoragePaths.getInstance(context);
            String picturesPath = dirs.getPicturesDir();
            // packageReady selects the "_pre" variant of the pictures asset. Both variants are
            // extracted into the pictures directory through pictures.zip.
            result &= CommonUtils.copyStreamToFile(context.getAssets().open("data/pictures" + ((packageReady) ? "_pre" : "")), picturesPath + "/pictures.zip");
            result &= FileUtil.unzipFile(picturesPath + "/pictures.zip", picturesPath, validatable, values);
        } catch (Exception ex) {
            result = false;
            ExceptionReporter.logException(ex, false);
        }
        return result;
    }

    /**
     * Sets the persistent install flag for the sku and writes the picture marker file. It returns
     * false only when one of these throws.
     */
    public static boolean installRouteData(String sku, Context context) {
        boolean result = true;
        try {
            AppSettings prefs = AppSettings.getInstance(context);
            AppSettings2.getInstance(context);
            prefs.putBooleanPersistent(AppSettings2.installKey(sku), true);
            TripHelper.writePicMarkerFile(context);
        } catch (Exception ex) {
            result = false;
            ExceptionReporter.logException(ex,false);
        }
        return result;
    }
    /**
     * Extracts routing database files for all cities in the guide.
     */
    public static boolean downloadRoutes(String sku, Context context,
                                         Validatable validatable, GuideValidation values
                                         ) {
        // result combines the copy, unzip and file checks across all cities, so one failed city
        // makes the whole method return false.
        boolean result = true;
        Cursor cursor = null;
        try {
            try {
                SuggestionDao dao = SuggestionDao.getInstance(context);
                // The city sku decides the shared map file path where each city's zip is staged.
                String guideName = CityQueries.getCitySku(dao, sku);
                StoragePaths dirs = StoragePaths.getInstance(context);
                String routesPath = dirs.getMapFilePath(guideName);

                // Each cursor row supplies one city sku, and all of a guide's cities are handled
                // in a single pass.
                cursor = CityQueries.queryCitySkus(dao, sku);
                while (cursor != null && cursor.moveToNext()) {
                    String skpkgCity = cursor.getString(0);
                    // Metro route assets are named "me_" plus the city sku and staged as
                    // "r_<city>.zip".
                    result &= CommonUtils.copyStreamToFile(context.getAssets().open("data/raw/me_" + skpkgCity), routesPath + "/r_" + skpkgCity + ".zip");
                    // Each city's zip is extracted into that city's own route path, not into the
                    // shared staging path.
                    result &= FileUtil.unzipFile(routesPath + "/r_" + skpkgCity + ".zip", dirs.routePath(skpkgCity), validatable, values);
                    // After extraction, the presence of every metro file for the city is checked
                    // as well, so an unzip that reports success but leaves files missing still
                    // counts as a failure.
                    result &= TripHelper.hasAllMetroFiles(skpkgCity, context);
                }
            } catch (Exception ex) {
                // An inner failure is logged with the second flag set to true and makes the method
                // return false. The finally block still closes the cursor.
                result = false;
                ExceptionReporter.logException(ex, true);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
        return result;
    }

    /**
     * Decompresses bundled route database files into the local storage tree.
     */
    public static boolean downloadStreets(String sku, Context context,
                                          Validatable validatable, GuideValidation values
                                          ) {
        // This has the same structure as downloadRoutes, but uses the "st_" street assets and
        // checks street files instead of metro files.
        boolean result = true;
        try {
            StoragePaths dirs = StoragePaths.getInstance(context);
            Cursor cursor = null;
            try {
                SuggestionDao dao = SuggestionDao.getInstance(context);
                String guideName = CityQueries.getCitySku(dao, sku);
                // As in downloadRoutes, each cursor row is one city of the guide, and its zip is
                // staged in the guide's map file path.
                cursor = CityQueries.queryCitySkus(dao, sku);
                while (cursor != null && cursor.moveToNext()) {
                    String skpkgCity = cursor.getString(0);
                    String routesPath = dirs.getMapFilePath(guideName);
                    // The staging name "r_<city>.zip" is the same one downloadRoutes uses, so the
                    // two methods overwrite each other's staging file if they run at once.
                    result &= CommonUtils.copyStreamToFile(context.getAssets().open("data/raw/st_" + skpkgCity), routesPath + "/r_" + skpkgCity + ".zip");
                    result &= FileUtil.unzipFile(routesPath + "/r_" + skpkgCity + ".zip",
                            dirs.routePath(skpkgCity), validatable, values
                    );
                    // A city counts as installed only when all of its street files exist after
                    // extraction.
                    result &= TripHelper.hasAllStreetsFiles(skpkgCity, context);
                }
            } catch (Exception ex) {
                result = false;
                ExceptionReporter.logException(ex, false);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
        return result;
    }
    /** Checks the package state off the main thread and starts the download when parts are missing. */
    public static void checkAndDownload(final int cityId, final int skpkgcityid, final String sku, final BaseParseActivity activity) {
        // The state check touches storage and the database, so it runs in compute() off the
        // caller's thread, and the result is handled in onResult.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() {
                // If buildDownloadState throws, compute returns null, and onResult then does
                // nothing.
                GuideValidation values = null;
                try {
                    values = buildDownloadState(activity.getApplicationContext(), sku, false, cityId, false, false);
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return values;
            }

            @Override
            public void onResult(Object result) {
                // The result is passed on to super.onResult before it is checked.
                GuideValidation values = (GuideValidation) result;
                super.onResult(values);
                try {
                    // Nothing is started when the activity is finishing, when no state was built,
                    // or when allChecksPassed already reports the package complete.
                    if (activity.isFinishing() == false && values != null && !values.allChecksPassed()) {
                        // packageReady is true only when all nine flags are set. Any single
                        // missing part starts the download with packageReady false and no restart.
                        boolean packageReady = values.downloaded &&
                                values.routeSynced && values.routeMapped &&
                                values.poiAvailable && values.mapsReady &&
                                values.hasWeather && values.editorialDone &&
                                values.photosSynced && values.numbersUpdated;
                        if (!packageReady)
                            launchDownload(activity, sku, false, cityId, false);
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }
        });
    }
    /** Build validation snapshot that tells which package assets are still missing for the target guide/city. */
    public static GuideValidation buildDownloadState(Context context, String guideSku, boolean forceDownload, int cityId, boolean ignoreUpdateTime, boolean refreshFromNetwork
                                                     ) {
        // The snapshot starts from the GuideValidation constructor's defaults. Each branch below
        // sets only the flags it decides, so if an exception is caught, the flags not yet set keep
        // those defaults.
        GuideValidation values = new GuideValidation(guideSku, forceDownload, ignoreUpdateTime, cityId);
        try {
            AppSettings prefs = AppSettings.getInstance(context);
            SuggestionDao dao = SuggestionDao.getInstance(context);

            // In forced mode the route, editorial and weather flags are set to true. Only the
            // database, POI pictures, maps and photos are actually checked, and the method returns
            // without looking at the weather cache.
            if (values.forceEnabled) {
                values.editorialDone = true;
                values.downloaded = GuideQueries.isGuideComplete(dao, values.guideName, false, ignoreUpdateTime, false);
                values.routeMapped = true;
                values.routeSynced = true;
                values.poiAvailable = Picture.isPoiPicturesDownloaded(dao, values.guideName);
                values.hasWeather = true;
                // In forced mode, refreshed numbers count as done unless a network refresh is
                // asked for.
                values.numbersUpdated = !refreshFromNetwork;
                values.hasLocalData = true;
                values.mapsReady = TripHelper.isPackageFileNonEmpty(values.guideName, context);
                // Photos count as synced when the database and POI pictures are present, and
                // either the device is offline or Picture.hasPendingSync reports true.
                values.photosSynced = values.downloaded && values.poiAvailable && (!CommonUtils.isNetworkConnected(context)
                        || Picture.hasPendingSync(dao, values.guideName));
                return values;
            }

            // ready records whether the target guide needs a version update, and it is set before
            // any branch returns.
            values.ready = AppSettings.needsVersionUpdateFor(context, guideSku);
            values.numbersUpdated = true;
            // With neither a sku nor a positive city id there is nothing to check, so only ready
            // and numbersUpdated are set.
            boolean hasNoSkpkg = TextUtils2.isBlank(guideSku) && cityId <= 0;
            if (hasNoSkpkg)
                return values;
            StoragePaths dirs = StoragePaths.getInstance(context);
            // A valid city with a positive id uses a city-specific check. Only the database and
            // the map packages are actually tested there; the other flags are set to true.
            if (values.isValidCity() && cityId > 0) {
                try {
                    values.editorialDone = true;
                    // The city check uses a fixed guide name for database completeness, not
                    // guideSku.
                    values.downloaded = GuideQueries.isGuideComplete(dao, "tahiti", true, false, true);
                    values.routeMapped = true;
                    values.routeSynced = true;
                    values.hasWeather = true;
                    values.photosSynced = true;
                    values.poiAvailable = true;
                    values.mapsReady = true;
                    // mapsReady stays true only while each of the city's package skus has an
                    // installed package, a complete database and a bounding box for the city. The
                    // loop stops at the first failure.
                    for (String skpkg2 : TripDataHelper.getSkpkgList(cityId, dao)) {
                        values.mapsReady &= TripHelper.isSkobblerPackageInstalled(skpkg2) &&
                                values.downloaded && BoundingBox.hasPackageFor(skpkg2, cityId, dao);
                        if (!values.mapsReady)
                            break;
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                // hasLocalData is set even if the city check threw partway through.
                values.hasLocalData = true;
                return values;
            }
            // The sku path starts by treating the database as missing and the numbers as stale,
            // then upgrades these flags from what it finds on disk.
            values.editorialDone = true;
            values.numbersUpdated = false;
            try {
                // The database directory is created if it is missing, and values.downloaded can
                // become true only if the main database file already exists.
                values.downloaded = false;
                String dbPath = dirs.databaseDir + "/";
                File check = new File(dbPath);
                check.mkdirs();
                String dbName = dbPath + StoragePaths.getDbName(context);
                check = new File(dbName);
                // When the main database exists, the guide's name is stored in notes and the trip
                // package readiness decides which branch follows.
                if (check.exists()) {
                    values.notes = GuideQueries.getGuideNameBySku(dao, guideSku);
                    values.downloaded = TripHelper.isTripPackageReady(guideSku, dao);
                    if (values.downloaded) {
                        // Numbers count as fresh without any time check when the download is
                        // forced or the device is offline.
                        if (forceDownload || !CommonUtils.isNetworkConnected(dao.context))
                            values.numbersUpdated = true;
                        else {
                            // The latest update time is used when it is above 1. For example, an
                            // update 30 hours ago gives 1.25 days, so numbersUpdated becomes
                            // false. One 5 hours ago keeps it true.
                            long updatedAt = GuideQueries.getLatestUpdateTime(dao, values.guideName);
                            long now = System.currentTimeMillis();
                            if (updatedAt > 1) {
                                values.numbersUpdated = true;
                                double daysPassed = DateUtil.daysBetweenAbs(updatedAt, now);
                                if (daysPassed < 1)
                                    values.numbersUpdated = true;
                                else if (daysPassed >= 1)
                                    values.numbersUpdated = false;
                            } else {
                                // When there is no latest update time, the older update time
                                // decides freshness with the same one-day limit.
                                long oldUpdate = GuideQueries.getUpdateTime(dao, values.guideName);
                                double days = DateUtil.daysBetweenAbs(oldUpdate, now);
                                if (days >= 1)
                                    values.numbersUpdated = false;
                                else
                                    values.numbersUpdated = true;
                            }
                        }
                        // A forced download treats both route parts as present. Otherwise
                        // checkMapFilesStatus supplies them, with index 1 giving routeMapped and
                        // index 0 giving routeSynced.
                        if (forceDownload) {
                            values.routeMapped = true;
                            values.routeSynced = true;
                        } else {
                            boolean[] marks = TripHelper.checkMapFilesStatus(values.guideName, dao);
                            values.routeMapped = marks[1];
                            values.routeSynced = marks[0];
                        }
                        // When the sku has no pictures, the marker file is written and POI
                        // pictures count as available, so they do not keep the package incomplete.
                        if (Picture.existsForSku(dao, values.guideName))
                            values.poiAvailable = Picture.isPoiPicturesDownloaded(dao, values.guideName);
                        else {
                            TripHelper.writePicMarkerFile(context);
                            values.poiAvailable = true;
                        }
                    } else {
                        // When the trip package is not ready, POI pictures are marked missing,
                        // numbers count as fresh, and the route flags only follow forceDownload.
                        values.poiAvailable = false;
                        values.numbersUpdated = true;
                        values.routeMapped = forceDownload;
                        values.routeSynced = forceDownload;
                    }
                    // Photos count as synced only when POI pictures are available and either the
                    // device is offline or Picture.hasPendingSync reports true.
                    values.photosSynced = values.poiAvailable && (!CommonUtils.isNetworkConnected(context)
                            || Picture.hasPendingSync(dao, guideSku));
                } else {
                    // With no main database file, nothing is on disk, so pictures and photos are
                    // marked missing and the routes only follow forceDownload.
                    values.numbersUpdated = true;
                    values.poiAvailable = false;
                    values.photosSynced = false;
                    values.routeMapped = forceDownload;
                    values.routeSynced = forceDownload;
                }
            } catch (Exception ex) {
                // Any failure while inspecting the database marks both route parts missing, so the
                // download will fetch them again.
                values.routeMapped = false;
                values.routeSynced = false;
                ExceptionReporter.logException(ex, false);
            }
            dirs.headerImageFor(values.guideName);
            values.hasWeather = true;
            // Maps count as ready only when the database was found and either values.ipChecked is
            // set or the package file is non-empty.
            values.mapsReady = (values.downloaded && (values.ipChecked || TripHelper.isPackageFileNonEmpty(values.guideName, context)));
            String language = prefs.locale.getLanguage();
            // The language code "ar" is mapped to "en" when building the weather cache file name.
            // Any other code is used as it is.
            String lang = "ar".equalsIgnoreCase(language) ? "en" : language;
            // Local data counts as present when the weather cache file for the sku and language
            // exists, or when the device is offline.
            values.hasLocalData = (new File(dirs.weatherCachePath(guideSku + "_weather_" + lang)).exists()) ||
                    !CommonUtils.isNetworkConnected(context);
            // numbersUpdated stays true only if it was already true and no network refresh is
            // asked for. refreshFromNetwork therefore always clears it on this path.
            values.numbersUpdated = (!values.numbersUpdated || refreshFromNetwork) ? false : true;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

        // The snapshot is returned even after a caught exception, so callers always get a
        // GuideValidation from the sku path, possibly with only some flags filled in.
        return values;
    }
}
