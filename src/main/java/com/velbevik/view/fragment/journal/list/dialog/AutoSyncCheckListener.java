/*
 * Writes the auto-sync switch state in the publish dialog straight to app settings, using the
 * dialog's context, each time the switch is toggled.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.widget.CompoundButton;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.SwitchButton;

final class AutoSyncCheckListener implements SwitchButton.SwitchCheckedListener {

	private final PublishJournalDialog dialog;

	public AutoSyncCheckListener(PublishJournalDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppSettings.setAutoSyncJn(dialog.getContext(), isChecked);
	}
}
