/*
 * Holder that only looks up a title, an icon and a vaccination container. It binds nothing itself,
 * so the code using these public fields fills the container.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tahiti.R;

public final class VaccinationHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final TextView iconView;

	public final ViewGroup vaccinationLayout;

	public VaccinationHolder(View parentView) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
		iconView = (TextView) parentView.findViewById(R.id.iconTV);

		vaccinationLayout = (ViewGroup) parentView.findViewById(R.id.vaccinationLL);
	}
}
