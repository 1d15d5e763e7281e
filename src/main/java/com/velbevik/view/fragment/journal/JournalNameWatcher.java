/*
 * Renames the main journal to the full contents of the name field after each edit, writing through
 * the DAO of the load task's fragment.
 */
package com.velbevik.view.fragment.journal;

import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;

final class JournalNameWatcher implements TextWatcher {


	final JournalSettingsLoadTask loadTask;
	final Journal settings;
	
	JournalNameWatcher(JournalSettingsLoadTask loadTask, Journal settings) {
		this.loadTask = loadTask;
		this.settings = settings;
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void afterTextChanged(final Editable s) {
		// Each keystroke triggers a write of the whole text on the thread that delivers text
		// changes. JournalSettingsLoadTask attaches this watcher only after filling the field, so
		// the initial name does not cause a rename.
		Journal.renameMainJournal(s.toString(), SuggestionDao.getInstance(loadTask.fragment.getContext()));
	}

}
