/*
 * Sends floating action button clicks to JournalMainFragment.handleFabClick, passing along the
 * fragment it was built with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class MainFabClickListener implements View.OnClickListener {

	private final JournalMainFragment fragment;
	public MainFabClickListener(JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		JournalMainFragment.handleFabClick(fragment);
	}
}
