/*
 * Starts the fragment's share flow by calling prepareShare on click.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class ShareFragmentClickListener implements View.OnClickListener {
	private final PostCardFragment f;

	public ShareFragmentClickListener(PostCardFragment f) {
		this.f = f;
	}

	@Override
	public final void onClick(View v) {
		f.prepareShare();
	}
}
