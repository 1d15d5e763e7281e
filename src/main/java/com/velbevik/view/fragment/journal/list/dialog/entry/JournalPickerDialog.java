/*
 * Picker dialog whose content is a JournalCursorPickerFragment. showPicker stores the entry local
 * ids under KY_JEIDLOCAL and the preset entry id under KY_JEIDLOCAL1, the same keys that fragment
 * reads from its arguments, plus the current selection position. The dialog is shown full screen
 * without a title, under its class-name tag.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.journal.list.dialog.JournalEntryDialogBase;
import com.tahiti.R;

public class JournalPickerDialog extends JournalEntryDialogBase {

	public static void showPicker(int currentSelectionPosition, String[] journalEntryIdLocals,
			String presetJournalEntrId, FragmentManager fragmentManager) {
		presentFragment(fragmentManager, JournalPickerDialog.class.toString());
		JournalPickerDialog newFragment = new JournalPickerDialog();
		newFragment.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle arguments = new Bundle();
		arguments.putInt("current_selection", currentSelectionPosition);
		arguments.putString("KY_JEIDLOCAL1", presetJournalEntrId);
		arguments.putStringArray("KY_JEIDLOCAL", journalEntryIdLocals);
		newFragment.setArguments(arguments);

		newFragment.show(fragmentManager, JournalPickerDialog.class.toString());
	}

	@Override
	public final androidx.fragment.app.Fragment createContentFragment() {
		return new JournalCursorPickerFragment();
	}
}
