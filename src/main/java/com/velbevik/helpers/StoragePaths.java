/*
 * Builds the app's file-system paths once and creates each directory as it is computed, then
 * offers helpers that join names onto them. Internal paths sit under the app's files directory,
 * and user and map data under mtrip in the app's external directory. The constructor must assign
 * mtripDir before the data subdirectories are derived from it.
 */
package com.velbevik.helpers;

import android.content.Context;

import com.velbevik.poi.CityQueries;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FileUtil;
import com.velbevik.dao.DatabaseAccess;
import com.tahiti.R;

import java.util.Locale;

public final class StoragePaths {
	private final String binFileName;
	public final String filesDir;
	public final String databaseDir;
	private final String expansionDir;
	public final String journalPicDir;
	public final String receiptPicDir;
	public final String pdfDir;
	public final String logCamTestDir;
	public final String logCamDir;

	private static StoragePaths instance;
	public final String tempDir;
	private final String arPictureSuffix;
	private final String pictureDir;
	private final String weatherCachePrefix;
	public final String usctConfPath;
	private final String wikiConfPrefix;
	public final String mtripDir;
	public final String rootDir;
	private final String headerImageSuffix;

	private StoragePaths(Context context) {
		// The database path only locates the app folder: <app>/databases/test.db has parent
		// <app>/databases and grandparent <app>, so filesDir is <app>/files.
		filesDir = context.getDatabasePath("test.db").getParentFile().getParent() + "/files";
		FileUtil.ensureDirectory(filesDir);
		// weatherCachePath appends its suffix directly to this value, so suffix x gives a name
		// ending weather_cache_x.
		weatherCachePrefix = FileUtil.ensureDirectory(filesDir + "/weather" + "/weather_cache_");
		pictureDir = FileUtil.ensureDirectory(filesDir + "/picture");
		tempDir = FileUtil.ensureDirectory(filesDir + "/temp");
		wikiConfPrefix = tempDir + "/WIKI_CONF";
		usctConfPath = tempDir + "/W_USCT_CONF_NEW";
		mtripDir = FileUtil.ensureDirectory(CommonUtils.getAppExternalDir(context) + "/mtrip");
		// rootDir and mtripDir hold the same path.
		rootDir = mtripDir;
		databaseDir = FileUtil.ensureDirectory(context.getDatabasePath("test.db").getParent());
		logCamTestDir = FileUtil.ensureDirectory(pictureDir + "/log_cam_test_14907783");
		logCamDir = logCamTestDir + "/config";
		binFileName = "mtrip.binV3";
		journalPicDir = FileUtil.ensureDirectory(mtripDir + "/data/user_journal_pic");
		receiptPicDir = FileUtil.ensureDirectory(mtripDir + "/data/user_receipt_pic");
		expansionDir = FileUtil.ensureDirectory(CommonUtils.getAppExternalDir(context) + "/expansion");
		pdfDir = FileUtil.ensureDirectory(CommonUtils.getAppExternalDir(context) + "/temp" + "/pdf");
		String densitySuffix = CommonUtils.isHighDensity(context.getResources()) ? "@2x" : "";
		headerImageSuffix = "_header_img" + densitySuffix + ".jpg";
		arPictureSuffix = "_ar_picture";
		// These run last because the getters build on mtripDir, which is still null earlier in the
		// constructor.
		FileUtil.ensureDirectory(getMapDir());
		FileUtil.ensureDirectory(getCameraDir());
		FileUtil.ensureDirectory(getGraphicsDir());
		FileUtil.ensureDirectory(getPicturesDir());
	}

	/**
	 * Returns map files directory
	 */
	public final String getMapDir() {
		return getDataDir() + "/map";
	}

	public final String getCameraDir() {
		return getDataDir() + "/camera";
	}

	public final String getGraphicsDir() {
		return getDataDir() + "/graphics";
	}

	public final String getDataDir() {
		return mtripDir + "/data";
	}

	/**
	 * Only the first caller's context is used; later calls get the same instance back.
	 */
	public static StoragePaths getInstance(Context context) {
		if (instance == null) {
			instance = new StoragePaths(context);
		}
		return instance;
	}

	public static String getDbName(Context context) {
		return "poi_db_main_" + context.getString(R.string.schemaVervion);
	}

	public final String arPictureName(String parentNodeName) {
		return parentNodeName + arPictureSuffix;
	}

	public final String headerImageFor(String parentNodeName) {
		return parentNodeName + headerImageSuffix;
	}

	public final String getImportDir() {
		return tempDir + "/imp";
	}

	public final String suggestedKmlPath(String sku, int suggestion1, int suggestion2) {
		String directory = tempDir + "/suggested/" + sku;
		// Example: sku x with 4 and 7 gives tempDir/suggested/x/kml_x_4_7; this directory is not
		// created here.
		return directory + "/kml_" + sku + "_" + suggestion1 + "_" + suggestion2;
	}

	public final String weatherCachePath(String suffix) {
		return weatherCachePrefix + suffix;
	}

	public final String wikiConfPath(int poiType, boolean isPremium) {
		// Example: poiType 5 gives tempDir/WIKI_CONF_5, or WIKI_CONF_2_5 when isPremium;
		// oldWikiConfPath inserts _old_ after WIKI_CONF.
		return wikiConfPrefix + "_" + (isPremium ? "2_" : "") + poiType;
	}

	public final String oldWikiConfPath(int poiType, boolean isPremium) {
		return wikiConfPrefix + "_old_" + (isPremium ? "2_" : "") + poiType;
	}

	public final String getMapFilePath(String sku) {
		// A null or empty SKU gives the data directory itself; otherwise ABC gives <map dir>/abc,
		// with no extension.
		if (sku == null || sku.length() <= 0) {
			return getDataDir();
		}
		return getMapDir() + '/' + sku.toLowerCase(Locale.getDefault());
	}

	public final String journalPicPath(String filename) {
		return journalPicDir + '/' + filename;
	}

	public final String receiptPathFor(int receiptId, int tripShareId, String filename) {
		return receiptDirPath(receiptId, tripShareId) + '/' + filename;
	}

	public final String receiptDirPath(int receiptId, int tripShareId) {
		// Grouped by trip share id, then receipt id: share 12, receipt 3 gives receiptPicDir/12/3.
		return receiptPicDir + '/' + tripShareId + '/' + receiptId;
	}

	/**
	 * Returns the path of the requested map file.
	 */
	public final String mapFilePath(final String sku) {
		// Only the appended part is lowercased with the default locale: sku ABC gives <map
		// dir>/abc.map.
		return getMapDir() + ('/' + sku + ".map").toLowerCase();
	}

	public final String routePathFor(DatabaseAccess databaseAccess) {
		if (databaseAccess != null) {
			// getInstance runs before the static appName is read; a null databaseAccess gives
			// null.
			AppSettings2.getInstance(databaseAccess.context);
			return routePath(CityQueries.getCitySku(databaseAccess, AppSettings2.appName));
		}
		return null;
	}

	public final String routePath(final String sku) {
		return filesDir + "/route_" + sku;
	}

	/**
	 * The file name under which a static map image is cached in the map dir.
	 */
	public final String getMapFile(String name) {
		return name + ".png";
	}

	public final String getGuidePath(String sku) {
		return routePath(sku);
	}

	public final String getPicturesDir() {
		return getDataDir() + "/pictures";
	}
}
