package com.velbevik.view.date;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.MapManager;
import com.tahiti.R;

public final class MapLinkView {

	/** filled in the constructor */
	TextView displayText;

	/**
	 * Sets up the map link view, or hides it when the map manager disables it.
	 *
	 * @param mainContentView MUST contain {@code R.id.textDisplayBtnTV}, the view showing the title
	 */
	public MapLinkView(View mainContentView, final DatabaseAccess db, final boolean cached, final Fragment fragment) {
		MapManager mapManager = MapManager.obtain(mainContentView.getContext().getApplicationContext());
		boolean showBtn = mapManager.showTraffic;
		// When hidden, displayText stays null; setDisplayText checks for that before use.
		if (!showBtn){
			mainContentView.setVisibility(View.GONE);
			return;
		}
		mainContentView.setVisibility(View.VISIBLE);
		displayText = mainContentView.findViewById(R.id.textDisplayBtnTV);
		mainContentView.setOnClickListener(new FragmentOpenClickListener(fragment));

		// reads bounding box
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
                return loadBoundingBox();
            }

			private BoundingBox loadBoundingBox() {
				try {
					// When not cached, the box is computed and stored, then read back. Any
					// exception yields null and leaves the text unchanged.
					if (!cached)
						BoundingBox.getDefaultBox(db);
					return BoundingBox.findSelectedBox(db);
				} catch (Exception ex) {
					return null;
				}
			}

			@Override
			public final void onResult(Object result) {
				BoundingBox boundingBox = (BoundingBox) result;
				super.onResult(boundingBox);
				// Skips the update when the fragment is gone, detached or its activity is
				// finishing.
				if (boundingBox == null || fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
					return;
				displayText.setText(boundingBox.getTile());
			}
		});

	}

	/**
	 * Applies a title returned with request code 34.
	 *
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code that has been returned
	 * @param data
	 *            the intent with the data passed to {@code setResult}
	 * @param callback
	 *            notified after the title has been set; may be null
	 */
	public final void handleResult(int requestCode, int resultCode, Intent data, ResultCallback callback) {

		// this is our request code
		if (requestCode != 34) {
			return;
		}

		// A cancelled result or missing data leaves the title as is, and the callback is not
		// called.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		String pickedTileTitle = data.getStringExtra("title_key");
		setDisplayText(pickedTileTitle);
		// Only onConfirmed is used here; isConfirmed is not consulted.
		if (callback != null)
			callback.onConfirmed();
	}

	/** set the displayed title. */
	public final void setDisplayText(String title) {
		if (displayText == null)
			return;
		displayText.setText(title);
	}

	/**
	 * Callback (notify) event when the result is available.
	 */
	public interface ResultCallback {

		/** Returns whether the result should be accepted. */
		public boolean isConfirmed();

		/** Called when confirmed */
		public void onConfirmed();
	}
}
