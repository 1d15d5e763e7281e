package com.velbevik.view.fragment.journal.list.dialog;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.model.Picture;
import com.velbevik.view.fragment.note.FullScreenPictureFragment;

/**
 * Full-screen viewer over journal entry pictures. Subclasses supply the cursor through
 * loadCursor and may set selectedPosition there to choose the picture shown first.
 */
public abstract class JournalCursorFragmentBase extends FullScreenPictureFragment {

	/**
	 * Position shown first; starts as the "current_selection" argument.
	 */
	protected int selectedPosition;

	/**
	 * Runs on the loader's thread. The cursor needs an "ZIMAGEFILENAME" column.
	 */
	public abstract Cursor loadCursor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedPosition = currentPosition;
	}

	@Override
	protected final Cursor getCursor() {
		Cursor cursor = loadCursor();
		currentPosition = selectedPosition;
		return cursor;
	}

	@Override
	protected final Picture loadPicture(String pictureName) {
		return JournalEntryQueries.getEntryDetailsByImage(pictureName, SuggestionDao.getInstance(getContext()));
	}

	@Override
	protected final Picture findPicture(String pictureName) {
		return loadPicture(pictureName);
	}

	@Override
	protected final boolean hasPicture(String name) {
		return loadPicture(name) != null;
	}

	/**
	 * The entry is flagged removed and its file deleted.
	 */
	@Override
	protected final boolean deletePicture(String pictureName) {
		return JournalEntryQueries.softDeleteEntry(pictureName, SuggestionDao.getInstance(getContext())) != null;
	}

	@Override
	protected final boolean canDelete() {
		return true;
	}

	@Override
	protected final boolean canEditCaption() {
		return true;
	}

	@Override
	protected final boolean canLocateOnMap() {
		return true;
	}

	/**
	 * The layout's views show no picture details beyond the image and counter.
	 */
	@Override
	protected final void bindPicture(Picture picture) {
	}

	@Override
	protected final void updateSelection(int newPosition, Picture picture) {
	}

	/**
	 * The picked map position is stored on the entry in the background.
	 */
	@Override
	protected final void onLocationPicked(final double latitude, final double longitude, final String fileName) {
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				return JournalEntryQueries.updateEntryLocation(fileName, latitude, longitude, SuggestionDao.getInstance(getContext()));
			}
		});
	}

	/**
	 * The take-picture button stays hidden in this viewer, so no camera result is handled.
	 */
	@Override
	protected final void onIntentResult(Intent intent) {
	}

	/**
	 * Journal entries keep their own coordinates, so there is no fallback position.
	 */
	@Override
	protected final org.mapsforge.geo.GeoPoint getFallbackLocation() {
		return null;
	}
}
