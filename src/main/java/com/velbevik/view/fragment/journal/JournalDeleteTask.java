/*
 * Looks up the main journal's local id off the UI thread. Then, if the screen is still alive and
 * the id is not blank, it hands the id to JournalSyncHelper.updateJournalEntry with a
 * ParentSettingsCallback.
 */
package com.velbevik.view.fragment.journal;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.TextUtils2;

final class JournalDeleteTask extends BackgroundTask {

	/**
	 * This is package-visible because ParentSettingsCallback reaches the fragment through it to
	 * find who should receive onBack.
	 */
	final JournalSettingsFragment fragment;
	
	JournalDeleteTask(JournalSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final Object compute() throws Exception {
		return Journal.getMainLocalId(SuggestionDao.getInstance(fragment.getContext()));
	}
	
	@Override
	public final void onResult(Object result) {
		String mainJournalLocalId = (String)result;
		super.onResult(mainJournalLocalId);
		// This skips all work once the activity is gone, and also when no main journal id is
		// found, as with a blank or empty string.
		if (!fragment.isActivityGone()) {
			if (!TextUtils2.isBlank(mainJournalLocalId)) {
				JournalMainFragment.JournalDismissListener listener = new ParentSettingsCallback(this);
                 JournalSyncHelper.updateJournalEntry(mainJournalLocalId, listener, SuggestionDao.getInstance(fragment.getContext()));
			}
		}
	}
	
	
}
