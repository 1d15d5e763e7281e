package com.velbevik.view.fragment.journal.list.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalPickerDialog;
import com.tahiti.R;

/**
 * Full-screen dialog that holds one content fragment in fragment_container_album and hands it the
 * dialog's arguments.
 */
public abstract class JournalEntryDialogBase extends DialogHelper {

	/**
	 * Opens the picture of one journal entry, by its local id.
	 */
	public static void showEditDialog(String entryIdLocal, FragmentManager fragmentManager) {
		JournalPickerDialog.showPicker(0, new String[]{entryIdLocal}, entryIdLocal, fragmentManager);
	}

	public abstract Fragment createContentFragment();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A restored dialog keeps the content fragment its child manager brought back.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_container_album) == null) {
			Fragment content = createContentFragment();
			content.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container_album, content).commit();
		}
	}
}
