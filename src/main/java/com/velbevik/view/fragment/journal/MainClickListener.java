/*
 * Sends clicks on the main journal view to JournalMainFragment.handleMainClick for the fragment it
 * was built with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class MainClickListener implements View.OnClickListener {

	private final JournalMainFragment fragment;
	public MainClickListener(JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		JournalMainFragment.handleMainClick(fragment);
	}
}
