package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.ActivityNavigator;

final class ListPickerItemClickListener implements android.view.View.OnClickListener {
	private final ListPickerDialog.ListPickerViewHolder	holder;
	public ListPickerItemClickListener(ListPickerDialog.ListPickerViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		// Opens the row's cached url and title in a plain web fragment on the dialog's activity,
		// then dismisses the picker.
		ActivityNavigator.showWebFragmentPlain(holder.title, holder.url, false, holder.dialog.getActivity()
				.getSupportFragmentManager());
		holder.dialog.dismiss();
	}
	
}
