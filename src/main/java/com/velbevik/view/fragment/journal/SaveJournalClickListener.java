/*
 * Handles the journal save button from the options that JournalMainFragment's save handler holds.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

import com.velbevik.background.AsyncRunner;

final class SaveJournalClickListener implements View.OnClickListener {

	private final JournalMainFragment.JournalSaveHandler.JournalSaveOptions holder;
	
	
	public SaveJournalClickListener(JournalMainFragment.JournalSaveHandler.JournalSaveOptions holder) {
		this.holder = holder;
	}
	@Override
	public final void onClick(View v) {
		// In edit mode a click only leaves edit mode. Otherwise it starts JournalSaveTask with the
		// holder's handler, flag and share id.
		if (holder.handler.fragment.editMode) {

			holder.handler.fragment.setEditMode(false);
		} else {
			AsyncRunner.runInBackground(new JournalSaveTask(holder.handler, holder.flag, holder.shareId));

		}
	}
	
	
}
