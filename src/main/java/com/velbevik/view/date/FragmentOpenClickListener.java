/*
 * Click handler that opens the item picker dialog from the given fragment, through that fragment's
 * own fragment manager.
 */
package com.velbevik.view.date;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.dialog.ItemPickerDialog;

final class FragmentOpenClickListener implements View.OnClickListener {

	// fragment the picker dialog is opened from
	private final Fragment fragment;

	public FragmentOpenClickListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
    public final void onClick(View v) {
		ItemPickerDialog.showPicker(fragment, fragment.getFragmentManager());
	}
}
