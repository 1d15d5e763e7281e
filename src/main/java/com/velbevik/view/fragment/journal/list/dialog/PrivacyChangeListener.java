/*
 * Maps the privacy radio buttons to stored privacy codes. The public button saves 0 and the
 * private button saves 2, both through the dialog's background update; any other id is ignored.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.widget.RadioGroup;

import com.tahiti.R;

final class PrivacyChangeListener implements RadioGroup.OnCheckedChangeListener {

	private final PublishJournalDialog dialog;

	public PrivacyChangeListener(PublishJournalDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.publicJournalRB:
			dialog.updatePrivacy(0);
			break;
		case R.id.privateJournalRB:
			dialog.updatePrivacy(2);
			break;
		default:
		}
	}
}
