/*
 * Closes the held PostCardJournalActivity on click; the postcard activity binds it to its back
 * button.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class FinishActivityClickListener implements View.OnClickListener {
	private final PostCardJournalActivity a;

	public FinishActivityClickListener(PostCardJournalActivity a) {
		this.a = a;
	}

	@Override
	public final void onClick(View v) {
		a.finish();
	}
}
