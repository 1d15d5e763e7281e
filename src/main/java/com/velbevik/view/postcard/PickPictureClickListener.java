/*
 * Opens the photo source picker for the postcard activity, but only when the activity reports a
 * connection, and offers the place's own picture as a choice only when it has one.
 */
package com.velbevik.view.postcard;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.poi.Poi;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

final class PickPictureClickListener implements View.OnClickListener {
	private final PostCardJournalActivity a;

	public PickPictureClickListener(PostCardJournalActivity a) {
		this.a = a;
	}

	@Override
	public final void onClick(View v) {
		if (a.checkConnected()) {
			FragmentManager supportFragmentManager = a.getSupportFragmentManager();
			Poi poi = a.poi;
			// A null place or a blank picture name turns off the place-picture choice in the
			// picker.
			boolean isPoiPictValid = poi != null && !TextUtils2.isBlank(poi.picture);
			PhotoSourceDialog.showPhotoSourcePicker(supportFragmentManager, isPoiPictValid, false);
		}
	}
}
