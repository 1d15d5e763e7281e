/*
 * Sends swipe-to-refresh gestures on the journal list to JournalMainFragment.handleRefresh,
 * passing along the fragment it was built with.
 */
package com.velbevik.view.fragment.journal;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class MainRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

	private final JournalMainFragment fragment;
	public MainRefreshListener(JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onRefresh() {
		JournalMainFragment.handleRefresh(fragment);
	}

}
