/*
 * Hands every save click to the static JournalEntryEditDialog.saveEntry, for the dialog it was
 * built with.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

	private final JournalEntryEditDialog dialog;

	public SaveClickListener(JournalEntryEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		JournalEntryEditDialog.saveEntry(dialog);
	}
}
