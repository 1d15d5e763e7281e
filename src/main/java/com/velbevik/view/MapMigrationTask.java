/*
 * Runs the map data migration off the UI thread, then resumes the splash flow: it shows the
 * progress bar and calls resetGuideData if a download is running, otherwise loadConfig. The
 * migration moves a saved map package into the maps directory, unpacks bundled metadata beside it,
 * and records which migration flags are done.
 */
package com.velbevik.view;

import android.content.Context;
import android.view.View;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class MapMigrationTask extends BackgroundTask {

	final GuideContainerSplashScreenActivity activity;

	MapMigrationTask(GuideContainerSplashScreenActivity pActivity) {
		activity = pActivity;
	}

	@Override
	public final Object compute() throws Exception {
		return migrateMaps();
	}

	@Override
	public final void onResult(Object result) {
		final Boolean b = (Boolean) result;
		super.onResult(b);
		if (null != activity.waitingProgress) {
			activity.waitingProgress.setVisibility(View.VISIBLE);
		}
		if (DownloadIntentService.isDownloading(activity.getApplicationContext())) {
			activity.resetGuideData();
		}
		else {
			activity.loadConfig();
		}
	}

	private Boolean migrateMaps() {
		final Context context = activity.getApplicationContext();
		// Stays true unless the rename fails while the old file still exists. That is the only way
		// migration 4 is left unmarked, so a failure in the asset copy or unzip still marks it
		// done.
		boolean packageMoved = true;
		try {
			if (AppSettings.needsMigration4(context)) {
				final String mapsDir = GeoUtils.getMapsDirectory(context);
				final String targetResource = mapsDir + "Maps/v1/20150413";
				final File oldFile = new File(StoragePaths.getInstance(context).getDataDir() + "/save_pkg");
				final File newFile = new File(targetResource + "/package");
				// If an existing package cannot be moved, this migration is left pending so it
				// runs again on the next start.
				newFile.getParentFile().mkdirs();
				if (!oldFile.renameTo(newFile) && oldFile.exists()) {
					packageMoved = false;
					throw new IOException("Could not move " + oldFile + " to " + newFile);
				}
				// If the old file never existed, the rename fails without effect and this copy
				// still runs.
				final InputStream in = context.getAssets().open("SKMeta.zip");
				final String metaFileName = targetResource + "/meta/SKMeta.zip";
				FileUtil.writeStreamToFile(in, metaFileName, true);
				FileUtil.unzipFile(metaFileName, targetResource + "/meta/", null, null);
			}
			AppSettings.needsMigration(context);
        } catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
        } finally {
			// Runs whether or not anything failed, so the general migration is marked done even
			// after a logged exception.
			AppSettings.markMigrationDone(context);
			if (packageMoved) {
				AppSettings.markMigration4Done(context);
			}
		}
		// onResult does not read this value.
		return Boolean.FALSE;
	}
}
