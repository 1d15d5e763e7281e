/*
 * Opens the note editor on the current photo's file name so its caption can be edited;
 * PoiPhotoFragment implements OnNoteSaveListener to store the result.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import com.velbevik.view.fragment.note.NoteEditDialog;

final class EditCaptionClickListener implements View.OnClickListener{
	
	private final PoiPhotoFragment fragment;
	public EditCaptionClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		NoteEditDialog.showNoteEditor(fragment.getChildFragmentManager(), fragment.photoAdapter.getCurrent(), false);
	}

}
