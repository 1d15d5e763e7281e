/*
 * Asks the user to confirm deleting the journal by showing a yes/no dialog with Cancel and OK
 * labels and the delete-confirmation message.
 */
package com.velbevik.view.fragment.journal;

import android.content.res.Resources;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

final class DeleteClickListener implements View.OnClickListener {

	private final JournalSettingsFragment fragment;
	
	public DeleteClickListener(JournalSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		//read the dialog yes-no button text
		Resources res = fragment.getResources();
		String noBtnText = res.getString(R.string.Cancel);
		String yesBtnText = res.getString(R.string.OK);
		String dialogMessage = res.getString(R.string.Are_you_sure_you_want_to_delete_this_journal);
		// The message's string resource id also serves as the dialog's identifier, and
		// JournalSettingsFragment.logError compares against that same id before starting
		// JournalDeleteTask.
		ActivityNavigator.showDialogNoExtra(R.string.Are_you_sure_you_want_to_delete_this_journal,
				noBtnText, yesBtnText, dialogMessage, fragment.getChildFragmentManager());
	}
}
