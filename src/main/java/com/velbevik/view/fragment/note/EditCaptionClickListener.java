/*
 * Opens the note editor for the file name the fragment's navigator currently points at, inside the
 * fragment's child fragment manager.
 */
package com.velbevik.view.fragment.note;

import android.view.View;

import com.velbevik.view.fragment.journal.list.dialog.JournalCursorFragmentBase;

final class EditCaptionClickListener implements View.OnClickListener {
    
    private final FullScreenPictureFragment fragment;

    public EditCaptionClickListener(FullScreenPictureFragment fragment) {
        this.fragment = fragment;
    }

	@Override
    public final void onClick(View view) {
		// The last argument is true only when the fragment is a JournalCursorFragmentBase.
		NoteEditDialog.showNoteEditor(fragment.getChildFragmentManager(), fragment.pictureNavigator.getCurrent(), fragment instanceof JournalCursorFragmentBase);
    }
}
