/*
 * Handles a pull-to-refresh on the journal list. Before the work it shows the refresh spinner. In
 * the background it restores the journal settings, but only if journal data exists. Afterwards it
 * stops the spinner and restarts loader 0 when data was found.
 */
package com.velbevik.view.fragment.journal;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.services.sync.JournalSyncTask;
import com.velbevik.poi.Journal;
import com.velbevik.tools.TextUtils2;

final class JournalRefreshTask extends BackgroundTask {


	final JournalMainFragment fragment;
	
	JournalRefreshTask(JournalMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final Object compute() throws Exception {
		// With no journal data, nothing is restored and FALSE is returned, so no reload happens.
		if (Journal.hasJournalData(fragment.getContext())) {

			JournalSyncTask.restoreSettings(fragment.getContext());
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	@Override
	public final void onResult(Object result) {
		Boolean hasData = (Boolean) result;
		if (!fragment.isActivityGone()) {
			fragment.refreshLayout.setRefreshing(false);
			// The fragment itself serves as the loader callbacks, so the journal query runs again
			// and feeds the list.
			if (TextUtils2.toBoolean(hasData))
				fragment.getLoaderManager().restartLoader(0, null, fragment);
		}
	}
	
	@Override
	public final void onPrepare() {
		super.onPrepare();
		// onPrepare checks that the layout is not null before using it, because the task may start
		// before the layout exists.
		if (!fragment.isActivityGone()) {
			if (fragment.refreshLayout != null)
				fragment.refreshLayout.setRefreshing(true);
		}
	}
}
