/*
 * Runs when the journal save action is confirmed outside edit mode. In the background it makes the
 * journal with the given share id the local main journal. Afterwards, on the UI side, it opens the
 * trip journal in the handler fragment's activity.
 */
package com.velbevik.view.fragment.journal;

import android.app.Activity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.MapManager;

final class JournalSaveTask extends BackgroundTask {

	/**
	 * The handler gives access to the JournalMainFragment whose context and activity are used in
	 * both steps.
	 */
	final JournalMainFragment.JournalSaveHandler handler;
	final boolean flag;
	final String shareId;
	JournalSaveTask(JournalMainFragment.JournalSaveHandler handler, boolean flag, String shareId) {
		this.handler = handler;
		this.flag = flag;
		this.shareId = shareId;
	}

	@Override
	public final Object compute() throws Exception {
		handler.fragment.getContext();
		MapManager.isOffline();
		// The share id decides which journal becomes the local main one.
		Journal.setMainJournalLocal(shareId, SuggestionDao.getInstance(handler.fragment.getContext()));
		return null;
	}
	
	@Override
	public final void onResult(Object result) {
		super.onResult((Void) result);
		handler.fragment.getContext();
		MapManager.isOffline();
		// The first argument is always true here, whatever the flag field holds.
		ActivityNavigator.openTripJournal(true, (Activity) handler.fragment.getActivity());
	}
}
