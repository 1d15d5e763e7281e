/*
 * Bound to the postcard share button; a click runs sharePostCard, which checks storage permission
 * first.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class SharePostCardClickListener implements View.OnClickListener {
	private final PostCardJournalActivity a;

	public SharePostCardClickListener(PostCardJournalActivity a) {
		this.a = a;
	}

	@Override
	public final void onClick(View v) {
		a.sharePostCard();
		
	}
}
