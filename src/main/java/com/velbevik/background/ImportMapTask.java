/*
 * Imports a picture from a content Uri as a Picture record. After a 1.5 s pause it resolves the
 * file path, fills in the POI key, file name, date and EXIF coordinates, and saves through
 * BitmapHelper. The listener is held weakly and is told when the import starts and when it
 * finishes. Both callbacks and the work itself are skipped once the listener is gone or reports
 * isAborted.
 */
package com.velbevik.background;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public final class ImportMapTask extends AsyncTask {
	
	private final int mode;
	private final WeakReference<Context> contextRef;
	private final WeakReference<ImportListener> listenerRef;
	/**
	 * Chosen once per task, so the saved Picture and onImportFinished get the same name.
	 */
	private final String fileKey = FileUtil.localPhotoFileName();

	@Override
	protected final Object doInBackground(Object[] params) {
		return importFile(params);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Integer status = (Integer) result;
		if (isListenerGone()) {
			return;
		} else {
			listenerRef.get().onImportFinished(status, fileKey);
		}
	}
	public ImportMapTask(int mode, ImportListener importListener,Context context) {
		this.mode = mode;
		// Only the application context is kept, so the task holds no Activity.
		this.contextRef= new WeakReference<Context>(context.getApplicationContext());
		this.listenerRef = new WeakReference<ImportListener>(importListener);
	}

	// Returns -1 once the picture is imported, -110 when aborted or failed.
	private Integer importFile(Object... params) {
		try {
			Thread.sleep(1500l);
			// Checked after the pause, so an abort during the wait skips the import.
			if (isListenerGone()) {
				return -110;
			} else if (params != null && params.length > 0) {
				// params[0] must be the Uri and params[1] the Integer POI key; a missing second
				// entry throws, is logged and ends as -110.
				Uri uri = (Uri) params[0];
				Context context  = contextRef.get();
				String pathname = CommonUtils.resolveFilePath(uri, context);
				if (pathname == null)
					return -110;
				File imageFile = new File(pathname);
				Picture newPicture = new Picture();
				SuggestionDao dao = SuggestionDao.getInstance(context);
				// Only mode 83 gets a position; otherwise the field keeps its default.
				if (mode == 83) {
					newPicture.position = Picture.nextPosition(dao, fileKey);
				}
				newPicture.poiPk = (Integer) params[1];
				newPicture.imageFileName = fileKey;
				newPicture.suggested = true;
				newPicture.setDateFromTimestamp(imageFile.lastModified());
				org.mapsforge.geo.GeoPoint geopoint = new org.mapsforge.geo.GeoPoint(new androidx.exifinterface.media.ExifInterface(imageFile.getAbsolutePath()));
				newPicture.setLatitude(geopoint.getLatitude());
				newPicture.setLongitude(geopoint.getLongitude());
				boolean imported = BitmapHelper.saveImageFromUri( uri, newPicture, context, true, dao, false);
				if (imported)
					return -1;
			}
		} catch (Exception cause) {
			ExceptionReporter.logException(cause, false);
		}
		return -110;
	}
	
	@Override
	protected final void onPreExecute() {
		if (isListenerGone()) {
			return;
		} else {
			listenerRef.get().onImportStarted();
			super.onPreExecute();
		}
	}

	private boolean isListenerGone() {
		return listenerRef.get() == null || listenerRef.get().isAborted();
	}

	public interface ImportListener {
		void onImportFinished(Integer res, String fileName);

		boolean isAborted();

		void onImportStarted();
	}
}
