/*
 * Turns privacy radio selections into privacy codes for JournalSettingsFragment.updatePrivacy.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.tahiti.R;

final class PrivacyCheckedListener implements RadioGroup.OnCheckedChangeListener {

	private final JournalSettingsFragment fragment;
	public PrivacyCheckedListener(JournalSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
		// The private button maps to 2 and the public button to 0; any other id is ignored.
		case R.id.privateJournalRB:
			fragment.updatePrivacy(2);
			break;
		case R.id.publicJournalRB:
			fragment.updatePrivacy(0);
		}
	}
}
