/*
 * Dials the ambulance number of an EmergencyHolder: on tap it prefixes "tel:" to whatever text the
 * ambulance phone view shows at that moment and passes it with the holder's context to
 * CommonUtils.dialNumber.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.tools.CommonUtils;

final class AmbulanceDialListener implements View.OnClickListener {
	private final EmergencyHolder holder;

	public AmbulanceDialListener(final EmergencyHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		EmergencyHolder holder = this.holder;
		CommonUtils.dialNumber("tel:" + holder.ambulancePhoneView.getText(), holder.itemView.getContext());
	}
}
