/*
 * After JournalDeleteTask's update completes, tells whoever hosts the settings fragment to go
 * back.
 */
package com.velbevik.view.fragment.journal;

final class ParentSettingsCallback implements JournalMainFragment.JournalDismissListener {

	private final JournalDeleteTask parent;
	public ParentSettingsCallback(JournalDeleteTask parent) {
		this.parent = parent;
	}
	
	@Override
	public final void onDismiss() {

		// The parent fragment is checked before the activity, so only one onBack call happens. If
		// neither implements SettingsCallback, nothing is notified.
		if (parent.fragment.getParentFragment() instanceof JournalSettingsFragment.SettingsCallback) 
			((JournalSettingsFragment.SettingsCallback) parent.fragment.getParentFragment()).onBack();
		else if (parent.fragment.getActivity() instanceof JournalSettingsFragment.SettingsCallback) {
			((JournalSettingsFragment.SettingsCallback) parent.fragment.getActivity()).onBack();
		}		
	}

}
