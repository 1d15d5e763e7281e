/*
 * Forwards a click to PostCardFragment.openWriteMessage, passing the fragment it was built with.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class PostCardFragmentOptionsClickListener implements View.OnClickListener {
	private final PostCardFragment f;

	public PostCardFragmentOptionsClickListener(PostCardFragment f) {
		this.f = f;
	}

	@Override
	public final void onClick(View v) {
		PostCardFragment.openWriteMessage(f);
		
	}
}
