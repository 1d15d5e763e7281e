/*
 * Opens the contact held by a tapped row, using the type and value last bound to it, then
 * dismisses the dialog; the host activity must be a BaseMtripActivity or the cast fails.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

final class ContactClickListener implements View.OnClickListener {

	private final ContactInfoDialog.ContactViewHolder holder;

	@Override
	public final void onClick(View view) {
		CommonUtils.openContact(holder.type, holder.value, (BaseMtripActivity) holder.getDialog().getActivity());
		holder.getDialog().dismiss();
	}

	public ContactClickListener(ContactInfoDialog.ContactViewHolder holder) {
		this.holder = holder;
	}

}
