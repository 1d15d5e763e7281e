/*
 * Selects the radio button matching the journal's stored privacy and only then starts listening
 * for user changes.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.velbevik.poi.Journal;
import com.tahiti.R;

final class PrivacyApplyRunnable implements Runnable {

	private final JournalSettingsLoadTask parent;
	private final Journal settings;

	private final RadioGroup group;
	
	public PrivacyApplyRunnable(JournalSettingsLoadTask parent, Journal settings, RadioGroup group) {
		this.parent = parent;
		this.settings = settings;
		this.group = group;
	}
	
	@Override
	public final void run() {
		int privacyBtnId = 0;
		// A privacy of 2 selects the private button; any other value, such as 0, selects the
		// public one.
		if (settings.privacy == 2)
			privacyBtnId = R.id.privateJournalRB;
		else
			privacyBtnId = R.id.publicJournalRB;
		group.check(privacyBtnId);					
		// Attaching the listener after check means the programmatic selection is not sent to
		// updatePrivacy.
		group.setOnCheckedChangeListener(new PrivacyCheckedListener(parent.fragment));
	}

}
