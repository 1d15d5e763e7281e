package com.velbevik.view.postcard;

import android.view.View;

/**
 * Back button: leaves the postcard screen through the fragment's goBack.
 */
final class BackButtonListener implements View.OnClickListener {
	private final PostCardFragment f;

	public BackButtonListener(PostCardFragment f) {
		this.f = f;
	}

	@Override
	public final void onClick(View v) {
		PostCardFragment.goBack(f);
	}
}
