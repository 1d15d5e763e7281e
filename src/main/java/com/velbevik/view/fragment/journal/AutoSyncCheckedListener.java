/*
 * Keeps the stored auto-sync preference for journals in step with the settings screen's switch,
 * writing each change as it happens through the context of the settings fragment that the load
 * task holds.
 */
package com.velbevik.view.fragment.journal;

import android.widget.CompoundButton;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.SwitchButton;

final class AutoSyncCheckedListener implements SwitchButton.SwitchCheckedListener {

	final JournalSettingsLoadTask parent;

	
	public AutoSyncCheckedListener(JournalSettingsLoadTask parent) {
		this.parent = parent;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// JournalSettingsLoadTask registers this listener only after giving the switch its stored
		// value, so that first setChecked call does not come through here.
		AppSettings.setAutoSyncJn(parent.fragment.getContext(), isChecked);
	}


}
