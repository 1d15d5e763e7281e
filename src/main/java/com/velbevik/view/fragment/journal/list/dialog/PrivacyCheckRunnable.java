/*
 * Sets the privacy radio group from the loaded journal: privacy 2 checks the private button and
 * any other value checks public.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.widget.RadioGroup;

import com.tahiti.R;

final class PrivacyCheckRunnable implements Runnable {

	private final JournalLoadTask JournalLoadTask;

	private final RadioGroup group;

	public PrivacyCheckRunnable(JournalLoadTask JournalLoadTask, RadioGroup group) {
		this.JournalLoadTask = JournalLoadTask;
		this.group = group;
	}

	@Override
	public void run() {
		if (JournalLoadTask.dialog.journal.privacy == 2) {
			group.check(R.id.privateJournalRB);
		} else {
			group.check(R.id.publicJournalRB);
		}
		// The listener is attached only after the initial check, so this first selection is not
		// written back as a privacy update.
		group.setOnCheckedChangeListener(new PrivacyChangeListener(JournalLoadTask.dialog));
	}
}
