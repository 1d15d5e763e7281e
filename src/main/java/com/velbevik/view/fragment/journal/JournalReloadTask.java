/*
 * Restores the journal settings in the background without any condition, showing the refresh
 * spinner before the work and stopping it afterwards. It then asks the fragment to reload its
 * journals.
 */
package com.velbevik.view.fragment.journal;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.services.sync.JournalSyncTask;

final class JournalReloadTask extends BackgroundTask {


	final JournalMainFragment fragment;
	
	JournalReloadTask(JournalMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final Object compute() throws Exception {

		JournalSyncTask.restoreSettings(fragment.getContext());
		// Nothing comes back from the work, so onResult receives null.
		return null;
	}
	@Override
	public final void onResult(Object result) {
		super.onResult((Void) result);
		if (!fragment.isActivityGone()) {
			// Both the spinner update and reloadJournals depend on the layout being present, so
			// when refreshLayout is null the journals are not reloaded.
			if (fragment.refreshLayout != null) {
				fragment.refreshLayout.setRefreshing(false);
				fragment.reloadJournals();
			}
		}
	}
	
	@Override
	public final void onPrepare() {
		super.onPrepare();
		if (!fragment.isActivityGone()) {
			if (fragment.refreshLayout != null)
				fragment.refreshLayout.setRefreshing(true);
		}
	}
}
