/*
 * Selects a tab once the post to the TabLayout runs. It skips the selection when the activity is
 * already finishing, so no selection callback runs on a closing screen.
 */
package com.velbevik.view.travel.document;

import com.google.android.material.tabs.TabLayout;

final class TabSelectRunnable implements Runnable {
	private final GuideVoyageDocumentsActivity activity;
	private final TabLayout.Tab tab;

	public TabSelectRunnable(GuideVoyageDocumentsActivity activity, TabLayout.Tab tab) {
		this.activity = activity;
		this.tab = tab;
	}

	@Override
	public final void run() {
		if (!activity.isFinishing())
			tab.select();
	}
}
