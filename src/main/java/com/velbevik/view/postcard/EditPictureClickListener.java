/*
 * Forwards a click to PostCardFragment.showPhotoSourceDialog for the fragment given at
 * construction.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class EditPictureClickListener implements View.OnClickListener {
	private final PostCardFragment f;

	public EditPictureClickListener(PostCardFragment f) {
		this.f = f;
	}

	@Override
	public final void onClick(View v) {
		PostCardFragment.showPhotoSourceDialog(f);
	}
}
