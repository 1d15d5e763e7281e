/*
 * Sends share-button clicks to JournalMainFragment.handleShareClick, passing along the fragment it
 * was built with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class MainShareClickListener implements View.OnClickListener {

	private final JournalMainFragment fragment;
	public MainShareClickListener(JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		JournalMainFragment.handleShareClick(fragment);
	}
}
