/*
 * Starts a background sync check and then closes the journal settings dialog when the back button
 * is tapped.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

import com.velbevik.dao.services.SyncLauncher;

final class BackClickListener implements View.OnClickListener {

	private final JournalSettingsFragment fragment;
	public BackClickListener(JournalSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		// This runs before dismiss so the context is read while the fragment is still attached.
		SyncLauncher.startBackgroundCheck(fragment.getContext());

		fragment.dismiss();
	}
}
